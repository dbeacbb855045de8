/*
 * Answers a getFastDomain call with the first stored domain that passes a live test. It first
 * fetches remote sources if nothing is stored or the caller asks for a retry. It then tries
 * domains scoring above 10 one at a time, in the order getDomainsByScore returns them. After
 * failures pile up or the queue runs short, it fetches more domains in parallel and swaps them
 * into the queue. Any exception ends in one error path that reports to Sentry under a random id,
 * emits an error event and rejects the call.
 */
package net.telmevik.reynolds.plugins

import network.Tracing
import utils.JsonDomainParser
import app.async.randomString
import app.domains.DomainEntry
import app.domains.DomainStorage
import network.FetchRemoteException
import app.network.HttpClient
import network.RequestException
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import io.sentry.Scope
import io.sentry.Sentry
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList

internal class GetFastDomainCoroutine(
    private val call: PluginCall,
    private val plugin: DomainPlugin
) {
    suspend fun run(scope: CoroutineScope) {
        var exception: Exception? = null
        var fallbackFetchTask: Deferred<Unit>? = null
        // Each failed domain is kept with its error; the list size serves as the attempt index and
        // keeps failed domains out of a reloaded queue.
        val failed = mutableListOf<Pair<DomainEntry, RequestException>>()
        var queue = LinkedList<DomainEntry>()
        var sum = 0

        Tracing.test.start()

        try {
            if (
                !DomainStorage.hasSavedDomains() ||
                call.getBoolean("retry", false)
            ) {
                Tracing.remote.start()
                try {
                    val count = plugin.fetchRemoteDomains()
                    Tracing.remote.finish(count)
                } catch (e: Exception) {
                    Tracing.remote.fail(e)
                    throw e
                }
            }

            val domains = DomainStorage.getDomainsByScore()

            queue = LinkedList(domains.list().filter {
                it.score > 10
            })

            // sum is the total shown to the web side; after a reload it is recomputed as the
            // remaining plus the failed domains.
            sum = queue.size

            plugin.notifyFastLoad(JSObject().also {
                it.put("event", "startTestDomain")
                it.put("data", queue.size)
            })
            Tracing.domains.begin(queue.size)

            while (true) {
                // An empty queue means every candidate failed and no reload added new ones, so the
                // collected request errors go into the exception.
                if (queue.isEmpty()) {
                    val noDomains = FetchRemoteException("No available domains", "TestDomainException", failed.map { it.second })
                    Tracing.domains.fail(noDomains)
                    throw noDomains
                }
                val domain = queue.poll() ?: continue

                val index = failed.size

                try {
                    // start a remote fetch in parallel once local candidates run low
                    if ((index >= 2 || queue.size <= 1) && !plugin.fetching) {
                        // For example, at index 2 (two failures), or with at most one domain left,
                        // a fetch starts unless one is already running.
                        fallbackFetchTask = scope.async {
                            FallbackFetchCoroutine(plugin).run()
                        }
                    }

                    val params = JsonDomainParser.toJson(domain).also {
                        it.put("index", index)
                        it.put("sum", sum)
                        it.put("fallbackFetchTask", fallbackFetchTask != null)
                    }
                    plugin.notifyFastLoad(JSObject().also {
                        it.put("event", "testDomain")
                        it.put("data", params)
                    })
                    // The score is adjusted only when the test returns; a RequestException skips
                    // the update and records the failure instead.
                    val score = HttpClient.testDomain(domain.domain)
                    DomainStorage.adjustScore(domain.domain, score)

                    call.resolve(JSObject().also {
                        it.put("value", domain.domain)
                    })
                    Tracing.domains.record(domain.domain, domain.score)
                    Tracing.test.record(domain.domain, domain.score)

                    // The finally block below still runs on this return, so a pending fallback
                    // fetch may be awaited before run ends.
                    return
                } catch (e: RequestException) {
                    failed.add(domain to e)
                } catch (e: Exception) {
                    Tracing.domains.fail(e)
                    e.printStackTrace()
                    throw e
                } finally {
                    // When no candidates remain, this waits for the fallback fetch so the reload
                    // below has fresh domains.
                    if (queue.isEmpty()) fallbackFetchTask?.await()
                    // reload the queue with the freshly fetched domains, skipping those that already failed
                    if (fallbackFetchTask?.isCompleted == true) {
                        queue = LinkedList<DomainEntry>(DomainStorage.getDomainsByScore()
                            .list()
                            .filter {
                                it.score > 10
                            }
                            .filter {
                                failed.none { failure ->
                                    failure.first.domain == it.domain
                                }
                            }
                        )

                        sum = queue.size + failed.size
                        fallbackFetchTask = null
                    }
                }
            }
        } catch (e: Exception) {
            exception = e
        }

        // Only the error path gets past this point, because success returns from inside the loop.
        exception ?: return

        val errorId = String.randomString(7)

        // A FetchRemoteException adds its action and each collected request error, as JSON, to the
        // report.
        val extra = if (exception is FetchRemoteException) JSObject().also {
            it.put("action", exception.action)
            it.put("exceptions", JSONArray(
                exception.exceptions.map { it.toJson() }
            ))
        } else JSONObject()

        fun report(it: Scope, error: Exception) {
            it.setTag("errorId", errorId)
            it.setExtra("extra", extra.toString())
            it.clearBreadcrumbs()
            Sentry.captureException(error)
        }

        // The same errorId goes to Sentry, the web event and Tracing, which links the three
        // records.
        Sentry.configureScope { report(it, exception) }
        plugin.notifyFastLoad(JSObject().also {
            it.put("event", "error")
            it.put("errorId", errorId)
            it.put("extra", extra)
        })
        Tracing.test.fail(errorId, exception, extra)
        call.reject("No available domains", exception)
    }
}
