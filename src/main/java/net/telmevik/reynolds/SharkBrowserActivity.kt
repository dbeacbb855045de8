/*
 * Hosts a full-screen WebView page under a custom toolbar, sized to the system bars through window
 * insets, with a back button, a reload button, an optional transfer button and icon buttons built
 * from a JSON "extensions" extra. onCreate reads the intent extras, wires the views and WebView
 * clients, then loads "url". Links whose scheme is neither http nor https are handed to other apps
 * through openExternalUri. Page file inputs go to the system picker, and the picked result returns
 * through onActivityResult under request code 1; fileChooserCallback holds the pending callback in
 * between.
 */
package net.telmevik.reynolds

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import utils.DpUtils
import utils.JsonDomainParser
import app.network.HttpClient
import network.NetworkGuard

import coil.Coil
import coil.request.ImageRequest

import io.sentry.Sentry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.telmevik.reynolds.beier.R

import org.json.JSONArray
import org.json.JSONObject

class SharkBrowserActivity : AppCompatActivity() {

    /**
     * These views are all assigned from the layout in onCreate, so reading them before
     * setContentView has run throws UninitializedPropertyAccessException.
     */
    lateinit var toolbar: RelativeLayout
    lateinit var webview: WebView
    lateinit var titleTextView: TextView
    lateinit var backButton: FrameLayout
    lateinit var loadingView: FrameLayout
    lateinit var actionButtons: LinearLayout
    lateinit var transferButton: ImageButton
    lateinit var refreshButton: ImageButton

    /**
     * Holds the WebView callback from onShowFileChooser until onActivityResult answers it. It is
     * null whenever no picker is open.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Blocks repeated taps on the transfer button while a transfer is running. It is reset on both
     * success and failure.
     */
    private var transferring = false

    /**
     * The toolbar's height becomes 52dp plus the status bar or cutout top inset. For example, at
     * density 2.75 with a 66px top inset it is 143 + 66 = 209px. The WebView's bottom margin takes
     * the navigation bar inset, so page content clears both bars.
     */
    private fun applyToolbarInsets(v: View, insets: WindowInsets): WindowInsets {
        val systemInsets = ViewCompat.getRootWindowInsets(toolbar)?.getInsets(
            WindowInsetsCompat.Type.statusBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.navigationBars()
        )
        val contentHeight = (52 * resources.displayMetrics.density).toInt()
        toolbar.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            contentHeight + (systemInsets?.top ?: 0)
        )
        (webview.layoutParams as RelativeLayout.LayoutParams).setMargins(
            0, 0, 0, systemInsets?.bottom ?: 0
        )
        // Passing the insets on to the toolbar's own handling keeps the default behaviour for its
        // children.
        return toolbar.onApplyWindowInsets(insets)
    }

    private fun onBackButtonClick(v: View) {
        onBackPressed()
    }

    private fun onRefreshButtonClick(v: View) {
        webview.reload()
    }

    /**
     * Always returns true, even when nothing could be started, so the WebView never tries to load
     * a non-web scheme itself. A failed launch only shows a short toast.
     */
    private fun openExternalUri(uri: Uri): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // With REQUIRE_NON_BROWSER, startActivity throws ActivityNotFoundException
                    // when the only handlers are browsers. That falls into the catch below, so the
                    // URI is never bounced to a browser.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                } else {
                    // FLAG_ACTIVITY_REQUIRE_NON_BROWSER was introduced in Android 11.
                    // On earlier versions, check that some app can handle the intent
                    // before trying to start it.
                    if (resolveActivity(packageManager) == null) {
                        throw ActivityNotFoundException()
                    }
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "未安装该 APP", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one used in onShowFileChooser. Any other result goes to the
        // superclass.
        if (requestCode == 1 && fileChooserCallback != null) {
            // A cancelled pick or empty data yields null, which tells the WebView that no file was
            // chosen.
            val results = if (resultCode == RESULT_OK && data != null && data.dataString != null)
                arrayOf(Uri.parse(data.dataString)) else null
            fileChooserCallback?.onReceiveValue(results)
            // Clearing the field stops the next onShowFileChooser from answering this already-used
            // callback a second time.
            fileChooserCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shark_browser)

        // resolve id references
        val rootView = findViewById<RelativeLayout>(R.id.rootView)
        toolbar = findViewById(R.id.toolbar)
        backButton = findViewById(R.id.backButton)
        titleTextView = findViewById(R.id.titleTextView)
        webview = findViewById(R.id.webview)
        loadingView = findViewById(R.id.loadingView)
        actionButtons = findViewById(R.id.actionButtons)
        transferButton = findViewById(R.id.transferButton)
        refreshButton = findViewById(R.id.refreshButton)

        // Layout views are resolved above before any listener or client below uses them.
        NetworkGuard.install(this)

        WindowInsetsControllerCompat(window, rootView).apply {
            // Light appearance gives the status and navigation bars dark icons.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        toolbar.setOnApplyWindowInsetsListener { v, insets ->
            applyToolbarInsets(v, insets)
        }

        backButton.setOnClickListener { v: View -> onBackButtonClick(v) }

        // Third-party cookies are enabled so embedded content from other domains inside the page
        // can keep its session.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)

        webview.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                // A page that calls window.close() ends this whole screen.
                finish()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier picker that was never answered gets null first. After returning true,
                // the WebView waits for each callback to be invoked.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                }
                this@SharkBrowserActivity.startActivityForResult(intent, 1)
                return true
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // This hides the loading overlay the first time any page finishes. It is never
                // shown again, so a reload runs without it.
                loadingView.visibility = View.GONE
            }

            // This overload takes a WebResourceRequest, and the one below takes a raw string for
            // older WebView versions. Both send a URL such as a mailto: link out to another app.
            // Scheme-less or http/https URLs return false and load in place.
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                return if (request != null && request.url.scheme != null &&
                    request.url.scheme != "http" && request.url.scheme != "https") {
                    openExternalUri(request.url)
                } else false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, urlString: String?): Boolean {
                return if (urlString != null) {
                    val uri = Uri.parse(urlString)
                    if (uri.scheme != null && uri.scheme != "http" && uri.scheme != "https") {
                        openExternalUri(uri)
                    } else false
                } else false
            }
        }

        // Remote debugging of page content is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        val webViewSettings = webview.settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.domStorageEnabled = true
        webViewSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webViewSettings.defaultTextEncodingName = "UTF-8"
        // The appended token lets the page detect that it is running inside this activity.
        webViewSettings.userAgentString += " ga-meow-shark-browser"
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        refreshButton.setOnClickListener { v: View -> onRefreshButtonClick(v) }

        // read data from parameters
        val params = intent.extras
        if (params != null) {
            val title = params.getString("title")
            val url = params.getString("url")
            val isTest = params.getBoolean("isTest", false)
            val baseUrl = params.getString("baseUrl")
            val transferToWallet = params.getInt("transferToWallet", 0)
            // The transfer button appears only when a baseUrl is given and transferToWallet is
            // non-zero. The lambda captures these values along with isTest and title.
            if (baseUrl != null && transferToWallet != 0) {
                transferButton.visibility = View.VISIBLE
                transferButton.setOnClickListener { v: View ->
                    startTransfer(baseUrl, transferToWallet, isTest, title, v)
                }
            } else {
                transferButton.visibility = View.GONE
            }

            val extensions = params.getString("extensions")
            if (extensions != null) {
                try {
                    // Each entry gets a button inserted at index 0, ahead of the existing action
                    // buttons. Entries therefore appear in reverse parse order, so the last one
                    // ends up leftmost.
                    for (ext in JsonDomainParser.parse(JSONArray(extensions))) {
                        val imageButton = ImageButton(this)
                        // Each button is laid out at DpUtils.dp(24) by DpUtils.dp(50), with
                        // DpUtils.dp(4) on each side.
                        val layoutParams = ViewGroup.MarginLayoutParams(
                            DpUtils.dp(24), DpUtils.dp(50)
                        )
                        layoutParams.marginStart = DpUtils.dp(4)
                        layoutParams.marginEnd = DpUtils.dp(4)
                        imageButton.layoutParams = layoutParams
                        imageButton.setBackgroundResource(android.R.color.transparent)
                        // the button style's padding would leave Coil no room to size the icon
                        imageButton.setPadding(0, 0, 0, 0)
                        imageButton.contentDescription = ext.getString("text")
                        imageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE

                        // Coil loads the "icon" value asynchronously straight into the button. The
                        // button may show no image until the load completes.
                        val icon = ext.getString("icon")
                        Coil.imageLoader(imageButton.context).enqueue(
                            ImageRequest.Builder(imageButton.context).data(icon).target(imageButton).build()
                        )
                        imageButton.setOnClickListener { v: View -> openExtension(ext, v) }
                        actionButtons.addView(imageButton, 0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A null title leaves the title view empty.
            titleTextView.text = title
            if (url != null) {
                webview.loadUrl(url)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause writes cookies to persistent storage, so the session survives if the
        // process is killed while in the background.
        CookieManager.getInstance().flush()
    }

    /**
     * The coroutine is tied to this activity's lifecycleScope, so it is cancelled when the
     * activity is destroyed. Both outcomes report through a long toast, and failures are also sent
     * to Sentry.
     */
    private fun startTransfer(
        baseUrl: String,
        transferToWallet: Int,
        isTest: Boolean,
        name: String?,
        v: View
    ) {
        if (transferring) return
        transferring = true
        lifecycleScope.launch {
            try {
                HttpClient.transferAllTo(baseUrl, transferToWallet, isTest)
                withContext(Dispatchers.Main) {
                    transferring = false
                    Toast.makeText(this@SharkBrowserActivity, "转帐成功", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Sentry.captureException(e)
                withContext(Dispatchers.Main) {
                    transferring = false
                    Toast.makeText(this@SharkBrowserActivity, "$name 转帐失败，请重新进入游戏", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openExtension(ext: JSONObject, view: View) {
        // ExtensionActivity receives only the extension's "url". JSONObject.getString throws
        // JSONException when that key is missing.
        startActivity(Intent(this, ExtensionActivity::class.java).apply {
            val url = ext.getString("url")
            putExtra("url", url)
        })
        val transition = ext.optString("transition")
        // overridePendingTransition has to run right after startActivity to affect that
        // transition. Any other "transition" value, or none, keeps the default animation.
        if (transition == "bottom-top") overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
    }
}
