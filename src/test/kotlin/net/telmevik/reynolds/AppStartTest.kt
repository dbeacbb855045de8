package net.telmevik.reynolds

import android.provider.Settings
import app.domains.DomainStorage
import app.domains.DomainSync
import coil.decode.SvgDecoder
import com.google.firebase.analytics.FirebaseAnalytics
import io.sentry.Sentry
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the app as Android does, App then MainActivity, and prints what came up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppStartTest {
    companion object {
        private lateinit var standIn: StandIn

        @BeforeClass @JvmStatic fun startStandIn() { standIn = StandIn() }
        @AfterClass @JvmStatic fun stopStandIn() = standIn.close()
    }

    @Test
    fun appAndMainActivityStart() {
        val app = RuntimeEnvironment.getApplication() as App
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        app.onCreate()
        runBlocking { DomainSync.job!!.join() }
        val saved = DomainStorage.getDomainsByKey().list()
        var user: String? = null
        Sentry.configureScope { user = it.user?.id }
        println("App: Sentry user $user; domains synced: $saved")
        assertEquals("device-1", user)
        assertEquals(listOf("alpha", "beta", "gamma").map { standIn.site(it) }, saved.map { it.domain })
        assertTrue(saved.all { it.score == 50 && (it.addedBy.contains("/npm/") || it.addedBy.contains("/phar/")) })
        assertTrue(app.newImageLoader().components.decoderFactories.any { it is SvgDecoder.Factory })

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        val plugins = PluginList().map { bridge.getPlugin(it!!.getAnnotation(com.getcapacitor.annotation.CapacitorPlugin::class.java)?.name?.ifEmpty { null } ?: it.simpleName) }
        println("MainActivity: plugins ${plugins.map { it.id }}")
        assertTrue(plugins.all { it != null })
        assertEquals(9, plugins.size)

        val analytics = FirebaseAnalytics.getInstance(activity)
        assertEquals("device-1", analytics.userId)
        assertEquals("93", analytics.userProperties["app_version_code"])

        val url = shadowOf(bridge.webView).lastLoadedUrl
        val page = bridge.localServer.shouldInterceptRequest(request("$url/"))
        val html = page.data.bufferedReader().readText()
        println("MainActivity: loaded $url -> ${html.length} bytes of public/index.html")
        assertTrue(html.contains("<title>Reynolds</title>"))
    }
}
