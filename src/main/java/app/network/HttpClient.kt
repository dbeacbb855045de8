package app.network

import app.async.await
import kotlinx.coroutines.CancellationException
import network.RequestException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the remote sources and the sites. Every request reports one JSON object (url, time,
 * status or error) to its callback, and every failure is thrown as a RequestException.
 */
object HttpClient {
    private val client = OkHttpClient.Builder().build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** "fetch" source: a plain JSON list of domains at url. */
    suspend fun getDomains(url: String, callback: suspend (JSONObject) -> Unit): List<String> =
        request(url, null, callback) { strings(JSONArray(it)) }

    /** "npm" source: a registry package document whose dist-tags[tag] version holds "domains". */
    suspend fun getDomainFromNpm(url: String, tag: String, callback: suspend (JSONObject) -> Unit): List<String> =
        request(url, null, callback) {
            val document = JSONObject(it)
            val version = document.getJSONObject("dist-tags").getString(tag)
            strings(document.getJSONObject("versions").getJSONObject(version).getJSONArray("domains"))
        }

    /** "phar" source: a PHP package repository whose packages[name][version] holds "domains". */
    suspend fun getDomainFromPhar(url: String, name: String, version: String, callback: suspend (JSONObject) -> Unit): List<String> =
        request(url, null, callback) {
            strings(JSONObject(it).getJSONObject("packages").getJSONObject(name).getJSONObject(version).getJSONArray("domains"))
        }

    /** Requests the site; the faster it answers, the higher the score (0 to 100). */
    suspend fun testDomain(domain: String, callback: suspend (JSONObject) -> Unit = {}): Int {
        val start = System.currentTimeMillis()
        request(domain, null, callback) {}
        return (100 - (System.currentTimeMillis() - start) / 100).coerceIn(0, 100).toInt()
    }

    suspend fun logSourceOrDomain(domain: String, type: String, params: JSONObject) {
        request("${domain.trimEnd('/')}/log", JSONObject().put("type", type).put("params", params), {}) {}
    }

    suspend fun transferAllTo(baseUrl: String, transferToWallet: Int, isTest: Boolean) {
        request("${baseUrl.trimEnd('/')}/transfer", JSONObject().put("wallet", transferToWallet).put("isTest", isTest), {}) {}
    }

    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }

    private suspend fun <T> request(
        url: String,
        body: JSONObject?,
        callback: suspend (JSONObject) -> Unit,
        read: (String) -> T
    ): T {
        val log = JSONObject().put("url", url)
        val start = System.currentTimeMillis()
        try {
            val builder = Request.Builder().url(url)
            if (body != null) builder.post(body.toString().toRequestBody(json))
            client.newCall(builder.build()).await().use { response ->
                log.put("status", response.code)
                if (!response.isSuccessful) throw RequestException(url, "HTTP ${response.code}")
                return read(response.body?.string() ?: "")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RequestException) {
            log.put("error", e.message)
            throw e
        } catch (e: Exception) {
            log.put("error", e.toString())
            throw RequestException(url, e.toString(), e)
        } finally {
            log.put("time", System.currentTimeMillis() - start)
            callback(log)
        }
    }
}
