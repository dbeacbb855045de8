/*
 * Looks up the device's public IP address from three remote services and checks for
 * internet-capable connectivity. Each lookup suspends on one shared client via await, reads the
 * whole body and extracts the address from JSON or a callback wrapper.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.async.await
import app.async.randomString
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NetworkUtil {

    /**
     * Every lookup shares this client, which follows redirects so that the final body is what gets
     * parsed.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .build()

    suspend fun getRemoteIpFromHttpBin(): String {
        val request = Request.Builder().url("https://httpbin.org/ip").get().build()
        val call = client.newCall(request)
        val response = call.await()
        return JSONObject(response.body?.string()!!).getString("origin")
    }

    suspend fun getRemoteIpFromNTES(): List<String> {
        val request = Request.Builder().url("https://nstool.netease.com/ip.js").get().build()
        val call = client.newCall(request)
        val response = call.await()
        val text = response.body?.string()!!
        val data = text.substring(text.indexOf("ip(") + 3, text.lastIndexOf(");"))
        return data.split(",").map { it.trim().substring(1, it.trim().length - 1) }
    }

    suspend fun getRemoteIpFromQQ(): String {
        // The random callback name lets the reply's wrapper be found by that exact name.
        val callback = "g${String.randomString(6)}"
        val request = Request.Builder().url("https://vv.video.qq.com/checktime?otype=json&callback=$callback").get().build()
        val call = client.newCall(request)
        val response = call.await()
        val text = response.body?.string()!!
        // This skips the callback name and its "(", keeping the JSON up to the last ")".
        val data = text.substring(text.indexOf("$callback(") + callback.length + 1, text.lastIndexOf(")"))
        return JSONObject(data).getString("ip")
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.let {
            // On API 23 and later the check reads the active network's capabilities. Older
            // versions use the connected state of activeNetworkInfo instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                return@let capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            } else {
                val networkInfo = manager.activeNetworkInfo
                return@let networkInfo?.isConnected ?: false
            }
        } ?: false
    }
}
