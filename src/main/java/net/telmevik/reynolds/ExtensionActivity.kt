/*
 * Shows a single WebView that loads the URL from the intent's "url" extra and finishes the
 * activity when the page closes its window. The status bar height is passed to the page as the CSS
 * variable --ion-safe-area-top, and the navigation bar height becomes a bottom margin. The insets
 * listener writes safeAreaTop and pushes it to the page, and onPageFinished pushes it again. This
 * second push is needed because each loaded page starts without the property set on the previous
 * one.
 */
package net.telmevik.reynolds

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.network.ActivitySetup
import net.telmevik.reynolds.beier.R

class ExtensionActivity : AppCompatActivity() {
    lateinit var webview: WebView
    /**
     * Top inset in dp, shared by the insets listener and updateSafeAreaTop. It stays 0 until the
     * first insets arrive.
     */
    private var safeAreaTop = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extension)

        webview = findViewById(R.id.webview)

        ActivitySetup.prepare(this)

        WindowInsetsControllerCompat(window, webview).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // When the page calls window.close(), this screen is finished rather than left showing an
        // empty WebView.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) {
                super.onCloseWindow(window)
                finish()
            }
        }

        webview.webViewClient = object : WebViewClient() {
            // Flushing writes the current cookies to persistent storage. The safe area is then
            // re-sent to the newly loaded document.
            override fun onPageFinished(view: WebView, url: String) {
                CookieManager.getInstance().flush()
                updateSafeAreaTop()
                super.onPageFinished(view, url)
            }
        }

        WebView.setWebContentsDebuggingEnabled(true)

        webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            defaultTextEncodingName = "UTF-8"
            // The default user agent is kept, and the marker token is added after it.
            userAgentString = "${userAgentString} ga-meow-shark-browser"
        }

        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The insets are returned unchanged, so this listener reads them without consuming them.
        webview.setOnApplyWindowInsetsListener { _, insets ->
            val compatInsets = ViewCompat.getRootWindowInsets(webview)

            compatInsets?.let {
                val bars = it.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())

                bars?.let { barInsets ->
                    // Top inset is passed to the page in dp, bottom inset becomes a margin
                    val density = resources.displayMetrics.density
                    // The value is converted to dp and truncated. For example, 73 px at density
                    // 3.0 gives 24.33, which becomes 24. The bottom margin below stays in raw
                    // pixels because layout margins are in px.
                    safeAreaTop = (barInsets.top / density).toInt()
                    updateSafeAreaTop()
                    (webview.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        0,
                        0,
                        0,
                        barInsets.bottom
                    )
                }
            }
            insets
        }

        // With no extras or no "url" string, nothing is loaded and the WebView stays blank.
        intent.extras?.let {
            val link = it.getString("url")
            if (link != null) {
                webview.loadUrl(link)
            }
        }
    }

    /**
     * Runs in whatever document is loaded at that moment. In JavaScript, 24 + "px" becomes the
     * string "24px", which the page reads from the variable.
     */
    fun updateSafeAreaTop() {
        webview.evaluateJavascript(
            "document.documentElement.style.setProperty('--ion-safe-area-top', $safeAreaTop + \"px\")",
            null
        )
    }
}
