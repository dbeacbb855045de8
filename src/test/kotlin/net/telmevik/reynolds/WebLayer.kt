package net.telmevik.reynolds

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Keeps every script the app evaluates in a WebView: the bridge's answers to the web layer. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** Plays the web layer: posts messages to the bridge's JavaScript interface and reads the answers. */
class WebLayer(activity: BridgeActivity) {
    private val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${System.nanoTime()}"
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString())
        return callbackId
    }

    fun listen(pluginId: String, eventName: String) = call(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /** The bridge's answers to one call, oldest first. */
    fun answers(callbackId: String): List<JSONObject> = RecordingWebView.scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.getString("callbackId") == callbackId }

    /** Waits for the first answer to a call. */
    fun result(callbackId: String): JSONObject {
        waitFor { answers(callbackId).isNotEmpty() }
        return answers(callbackId).first()
    }

    /** The data of each event a listener got. */
    fun events(listenerId: String): List<JSONObject> = answers(listenerId).map { it.getJSONObject("data") }
}

/** Runs the main looper (advancing its clock by step each round) until done holds. */
fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The source and site stand-in from stubs/, on the port that the bundled source list names. */
class StandIn(vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf("python3", File(System.getProperty("stubs.dir"), "sites.py").path, "--port", "8765") + options
    ).redirectErrorStream(true).start()

    init {
        val output = process.inputStream.bufferedReader()
        println("stand-in: ${output.readLine()}")
        thread(isDaemon = true) { output.forEachLine { println("stand-in: $it") } }
    }

    fun state() = JSONObject(java.net.URL("http://127.0.0.1:8765/state").readText())

    fun site(name: String) = "http://127.0.0.1:8765/site/$name"

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** A main-frame GET as the WebView makes it. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}
