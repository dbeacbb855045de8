package app.domains

import android.content.Context
import android.util.Log
import app.network.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.RequestException
import org.json.JSONArray
import utils.JsonDomainParser

/**
 * Refreshes the saved domains once from the bundled remote sources, off the main thread.
 */
object DomainSync {
    /** The refresh last started, for whoever must wait for it. */
    internal var job: Job? = null

    fun start(context: Context) {
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val text = context.assets.open("public/sources/prod.json").bufferedReader().use { it.readText() }
                for (source in JsonDomainParser.parse(JSONArray(text)).sortedBy { it.getString("driver") == "fetch" }) {
                    val url = source.getString("url")
                    try {
                        val domains = when (source.getString("driver")) {
                            "npm" -> HttpClient.getDomainFromNpm(url, source.getString("tag")) {}
                            "phar" -> HttpClient.getDomainFromPhar(url, source.getString("name"), source.getString("version")) {}
                            "fetch" -> HttpClient.getDomains(url) {}
                            else -> continue
                        }
                        DomainStorage.addDomains(domains, url)
                        return@launch
                    } catch (e: RequestException) {
                        Log.w("DomainSync", "source $url failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.w("DomainSync", "refresh failed", e)
            }
        }
    }
}
