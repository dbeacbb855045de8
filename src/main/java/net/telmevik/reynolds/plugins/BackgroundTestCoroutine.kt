/*
 * Runs one background pass that refreshes the remote domain list and then retests stored domains
 * one at a time. After a random start delay, it fetches remote sources unless a fetch is already
 * in progress. It then picks domains scoring above 10 that were last tested more than twelve hours
 * ago. Each test waits a random 5 to 60 seconds, reports progress through the plugin's listener
 * events, and writes the result back with DomainStorage.adjustScore.
 */
package net.telmevik.reynolds.plugins

import android.util.Log
import app.domains.DomainStorage
import app.network.HttpClient
import app.network.NetworkUtil
import network.RequestException
import com.getcapacitor.JSObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.LinkedList
import kotlin.random.Random

internal class BackgroundTestCoroutine(
    private val plugin: DomainPlugin,
    private val log: (String) -> (suspend (JSONObject) -> Unit)
) {
    suspend fun run() {
        try {
            Log.d("DomainPluginBackground", "started")
            delay(Random.nextLong(8000L, 20000L))
            if (!plugin.fetching) {
                try {
                    Log.d("DomainPluginBackground", "fetch remote domains")
                    plugin.fetchRemoteDomains(false, log("source"))
                    delay(Random.nextLong(5L * 1000L, 8L * 1000L))
                } catch (e: Exception) {
                    // a failed remote fetch does not stop the domain tests; a cancellation does
                    if (e is CancellationException) throw e
                }
            }

            // 12 h is 43,200,000 ms, which fits in an Int before it is subtracted from the Long
            // clock value.
            val twelveHoursAgo = System.currentTimeMillis() - (12 * 60 * 60 * 1000)
            val domains = DomainStorage.getDomainsByKey().list().filter { it.score > 10 && it.lastTested < twelveHoursAgo }
            Log.d("DomainPluginBackground", "test ${domains.size} domains")
            plugin.notifyFastLoad(JSObject().also {
                it.put("event", "startTestDomain")
                it.put("data", domains.size)
            })

            val deque = LinkedList(domains)
            while (deque.isNotEmpty()) {
                delay(Random.nextLong(5L * 1000L, 60L * 1000L))
                // While offline the loop waits again without taking a domain, so the deque is not
                // drained without tests.
                if (!NetworkUtil.isNetworkAvailable(plugin.context)) continue

                val domain = deque.poll() ?: continue

                try {
                    Log.d("DomainPluginBackground", "test ${domain.domain}")
                    plugin.notifyFastLoad(JSObject().also {
                        it.put("event", "testDomain")
                        it.put("data", domain)
                    })
                    val score = HttpClient.testDomain(domain.domain, log("domain"))
                    DomainStorage.adjustScore(domain.domain, score)
                } catch (e: RequestException) {
                    // A failure while offline puts the domain back at the end of the deque for a
                    // later retry; a failure while online sets its score to 0.
                    if (!NetworkUtil.isNetworkAvailable(plugin.context)) {
                        deque.add(domain)
                        continue
                    }
                    e.printStackTrace()
                    DomainStorage.adjustScore(domain.domain, 0)
                }
            }
        } finally {
            Log.d("DomainPluginBackground", "ended")
        }
    }
}
