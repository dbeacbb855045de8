/*
 * Capacitor plugin with two calls for the web layer: background starts the domain retests, and
 * getFastDomain finds a working domain. Both launch coroutine classes on the activity's
 * lifecycleScope on the main dispatcher. The shared fetchRemoteDomains tries the bundled sources
 * in turn until one returns domains, then stores them. While it runs it keeps the fetching flag
 * set, so callers can skip overlapping fetches. Progress goes to the web side as loadFastDomains
 * listener events.
 */
package net.telmevik.reynolds.plugins

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import utils.JsonDomainParser
import app.domains.DomainStorage
import network.FetchRemoteException
import app.network.HttpClient
import network.RequestException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin()
class DomainPlugin : Plugin() {
    /**
     * The coroutines read this flag so they do not start a second fetch; only fetchRemoteDomains
     * sets and clears it.
     */
    internal var fetching = false

    @PluginMethod
    fun background(call: PluginCall) {
        val domain = call.getString("domain")
        if (domain == null) {
            call.reject("No domain option")
            return
        }
        // The call resolves at once, and the tests below keep running after the web side has its
        // answer.
        call.resolve()

        val log = BackgroundLogFactory(domain, this)
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // repeatOnLifecycle cancels the pass when the activity drops below STARTED and starts
            // a fresh pass each time it is started again.
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                BackgroundTestCoroutine(this@DomainPlugin, log).run()
            }
        }
    }

    @PluginMethod
    fun getFastDomain(call: PluginCall) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            GetFastDomainCoroutine(call, this@DomainPlugin).run(this)
        }
    }

    internal fun notifyFastLoad(data: JSObject) {
        return notifyListeners("loadFastDomains", data)
    }

    internal suspend fun fetchRemoteDomains(
        fromUser: Boolean = true,
        callback: suspend (JSONObject) -> Unit = { Log.d("testDomain", it.toString())
        }
    ): Int {
        try {
            fetching = true
            if (fromUser) {
                notifyFastLoad(JSObject().also {
                    it.put("event", "startFetchRemote")
                })
            }

            val (source, domains) = getRemoteDomains(fromUser, callback)

            if (fromUser) {
                notifyFastLoad(JSObject().also {
                    it.put("event", "endFetchRemote")
                })
            }

            // The count from addDomains is what FallbackFetchCoroutine and GetFastDomainCoroutine
            // pass to Tracing.
            return DomainStorage.addDomains(domains, source)
        } finally {
            // the flag marks a fetch in progress, so it clears however the fetch ends
            fetching = false
        }
    }

    private suspend fun getRemoteDomains(
        fromUser: Boolean,
        callback: suspend (JSONObject) -> Unit
    ): Pair<String, List<String>> {
        val sources = loadSources()
        // Sources whose driver is not fetch are tried first, and each group is shuffled; for
        // example, [fetch A, npm B, phar C] may become [C, B, A].
        val sortedSources = sources.filter {
            it.getString("driver") != "fetch"
        }.shuffled() + sources.filter { it.getString("driver") == "fetch" }.shuffled()

        val exceptions = mutableListOf<RequestException>()

        sortedSources.forEach {
            Log.d("DomainPlugin", "try to use ${it.getString("url")}")

            if (fromUser) {
                notifyFastLoad(JSObject().also { json ->
                    json.put("event", "fetchRemote")
                    json.put("data", JSONObject().also { jsonObject ->
                        jsonObject.put("index", sources.indexOf(it) + 1)
                        jsonObject.put("source", it)
                    })
                })
            }

            try {
                val domains: List<String> = when (it.getString("driver")) {
                    "npm" -> HttpClient.getDomainFromNpm(it.getString("url"), it.getString("tag"), callback)
                    "phar" -> HttpClient.getDomainFromPhar(it.getString("url"), it.getString("name"), it.getString("version"), callback)
                    "fetch" -> HttpClient.getDomains(it.getString("url"), callback)
                    else -> return@forEach
                }

                Log.d("DomainPlugin", "success to use ${it.getString("url")}")

                // The first source that returns without a RequestException wins, and its url is
                // stored as the source of the domains.
                return it.getString("url") to domains
            } catch (e: RequestException) {
                e.printStackTrace()
                // RequestExceptions are collected and the loop moves on; any other exception ends
                // the whole fetch.
                exceptions.add(e)
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }

        throw FetchRemoteException("No available remote sources", "FetchRemoteException", exceptions)
    }

    private fun loadSources(): ArrayList<JSONObject> {
        val stream = context.assets.open("public/sources/prod.json")
        val json = stream.bufferedReader().use { it.readText() }
        val jsonArray = JSONArray(json)
        return JsonDomainParser.parse(jsonArray)
    }
}
