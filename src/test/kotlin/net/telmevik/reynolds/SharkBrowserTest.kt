package net.telmevik.reynolds

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import app.domains.DomainSync
import kotlinx.coroutines.runBlocking
import net.telmevik.reynolds.beier.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The in-app browser as SharkBrowserPlugin opens it for the web layer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SharkBrowserTest {
    @Before
    fun settle() = runBlocking { DomainSync.job?.join() ?: Unit }

    private fun open(options: JSONObject): SharkBrowserActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = WebLayer(main)
        assertTrue(web.result(web.call("SharkBrowserPlugin", "open", options)).getBoolean("success"))
        return Robolectric.buildActivity(SharkBrowserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun openShowsThePageAndItsControlsWork() {
        val browser = open(JSONObject().put("title", "Game").put("url", "https://game.example/").put("baseUrl", "https://game.example"))
        assertEquals("Game", browser.titleTextView.text)
        assertEquals("https://game.example/", shadowOf(browser.webview).lastLoadedUrl)
        assertEquals(View.GONE, browser.transferButton.visibility)
        browser.refreshButton.performClick()
        assertEquals(1, shadowOf(browser.webview).reloadInvocations)

        var chosen: Array<Uri>? = null
        shadowOf(browser.webview).webChromeClient.onShowFileChooser(browser.webview, { chosen = it }, null)
        val pick = shadowOf(browser).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        shadowOf(browser).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://images/1")))
        assertEquals("content://images/1", chosen!!.single().toString())

        val connectivity = browser.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast())

        browser.backButton.performClick()
        assertTrue(browser.isFinishing)
    }

    @Test
    fun transferMovesTheBalanceAndToastsTheOutcome() = StandIn("--down", "beta").use { standIn ->
        val browser = open(JSONObject().put("title", "Game").put("baseUrl", standIn.site("alpha")).put("transferToWallet", 7))
        assertEquals(View.VISIBLE, browser.transferButton.visibility)
        browser.transferButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "转帐成功" }
        assertEquals(100, standIn.state().getJSONObject("wallets").getInt("7"))

        open(JSONObject().put("title", "Game").put("baseUrl", standIn.site("beta")).put("transferToWallet", 7)).transferButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Game 转帐失败，请重新进入游戏" }
    }

    @Test
    fun externalLinksLeaveTheBrowser() {
        val browser = open(JSONObject().put("url", "https://game.example/"))
        val client = shadowOf(browser.webview).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(browser.webview, request("https://other.example/")))
        assertTrue(client.shouldOverrideUrlLoading(browser.webview, request("weixin://pay")))
        assertEquals("weixin://pay", shadowOf(browser).nextStartedActivity.dataString)

        shadowOf(browser.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(browser.webview, request("alipays://pay")))
        assertEquals("未安装该 APP", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extensionButtonsOpenExtensionActivity() = StandIn().use {
        fun extension(name: String, transition: String?) = JSONObject().put("text", name)
            .put("icon", "http://127.0.0.1:8765/icons/$name.svg").put("url", "https://ext.example/$name").put("transition", transition)
        val extensions = JSONArray().put(extension("a", "bottom-top")).put(extension("b", null))
            .put(JSONObject().put("text", "no icon")).put(extension("c", "none"))
        val browser = open(JSONObject().put("extensions", extensions))

        val buttons = (0 until browser.actionButtons.childCount).map { browser.actionButtons.getChildAt(it) }
        assertEquals(listOf("b", "a", "转帐", "刷新"), buttons.map { it.contentDescription })
        waitFor { buttons.take(2).all { (it as ImageButton).drawable != null } }
        buttons[0].performClick()
        assertEquals("https://ext.example/b", shadowOf(browser).nextStartedActivity.getStringExtra("url"))
        buttons[1].performClick()
        val opened = shadowOf(browser).nextStartedActivity
        assertEquals(R.anim.slide_in_bottom, shadowOf(browser).pendingTransitionEnterAnimationResourceId)

        val extension = Robolectric.buildActivity(ExtensionActivity::class.java, opened).setup().get()
        assertEquals("https://ext.example/a", shadowOf(extension.webview).lastLoadedUrl)
        shadowOf(extension.webview).webViewClient.onPageFinished(extension.webview, "https://ext.example/a")
        assertTrue(RecordingWebView.scripts.last().startsWith("document.documentElement.style.setProperty('--ion-safe-area-top'"))
        shadowOf(extension.webview).webChromeClient.onCloseWindow(extension.webview)
        assertTrue(extension.isFinishing)
    }
}
