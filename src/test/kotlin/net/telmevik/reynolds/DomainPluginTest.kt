package net.telmevik.reynolds

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import app.domains.DomainStorage
import app.domains.DomainSync
import io.sentry.Sentry
import io.sentry.SentryEvent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** DomainPlugin called through the bridge as the web layer calls it, with the stand-in as its peer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DomainPluginTest {
    private val sentryEvents = mutableListOf<SentryEvent>()

    @Before
    fun settle() {
        runBlocking { DomainSync.job?.join() }
        RecordingWebView.scripts.clear()
        Sentry.getCurrentHub().options.setBeforeSend { event, _ -> sentryEvents.add(event); null }
    }

    private fun start() = WebLayer(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test
    fun getFastDomainFetchesNpmAndPharBeforeFetchThenResolvesTheFirstPassingDomain() = StandIn(
        "--broken", "npm,phar", "--down", "alpha"
    ).use { standIn ->
        val web = start()
        val events = web.listen("DomainPlugin", "loadFastDomains")
        val result = web.result(web.call("DomainPlugin", "getFastDomain"))

        assertEquals(standIn.site("beta"), result.getJSONObject("data").getString("value"))
        val tried = web.events(events).filter { it.getString("event") == "fetchRemote" }
            .map { it.getJSONObject("data").getJSONObject("source").getString("driver") }
        assertEquals(setOf("npm", "phar"), tried.take(2).toSet())
        assertEquals("fetch", tried[2])

        val saved = DomainStorage.getDomainsByScore().list()
        assertEquals(standIn.site("beta"), saved[0].domain)
        assertTrue(saved[0].score > 50 && saved[0].lastTested > 0)
        assertTrue(saved[0].addedBy.endsWith("/fetch/domains.json"))
        val tests = web.events(events).filter { it.getString("event") == "testDomain" }.map { it.getJSONObject("data") }
        assertEquals(listOf(0, 1), tests.map { it.getInt("index") })
        assertEquals(listOf(false, true), tests.map { it.getBoolean("fallbackFetchTask") })
    }

    @Test
    fun getFastDomainTestsWhatTheFallbackFetchBrings() = StandIn("--down", "alpha").use { standIn ->
        runBlocking { DomainStorage.addDomains(listOf(standIn.site("alpha")), "saved") }
        val web = start()
        val result = web.result(web.call("DomainPlugin", "getFastDomain"))
        assertEquals(standIn.site("beta"), result.getJSONObject("data").getString("value"))
    }

    @Test
    fun getFastDomainRejectsAndReportsWhenEveryDomainOrSourceFails() {
        StandIn("--down", "alpha,beta,gamma").use {
            val web = start()
            val events = web.listen("DomainPlugin", "loadFastDomains")
            val result = web.result(web.call("DomainPlugin", "getFastDomain"))
            assertEquals("No available domains", result.getJSONObject("error").getString("message"))

            val error = web.events(events).single { it.getString("event") == "error" }
            assertEquals("TestDomainException", error.getJSONObject("extra").getString("action"))
            assertEquals(3, error.getJSONObject("extra").getJSONArray("exceptions").length())
            assertEquals(error.getString("errorId"), sentryEvents.single().getTag("errorId"))
        }
        StandIn("--broken", "fetch,npm,phar").use {
            val web = start()
            val events = web.listen("DomainPlugin", "loadFastDomains")
            val result = web.result(web.call("DomainPlugin", "getFastDomain", JSONObject().put("retry", true)))
            assertEquals("No available domains", result.getJSONObject("error").getString("message"))
            val extra = web.events(events).single { it.getString("event") == "error" }.getJSONObject("extra")
            assertEquals("FetchRemoteException", extra.getString("action"))
            assertEquals(3, extra.getJSONArray("exceptions").length())
        }
    }

    @Test
    fun backgroundRetestsStaleDomainsAndLogsEachRequest() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        StandIn("--down", "alpha").use { standIn ->
            runBlocking {
                DomainStorage.addDomains(listOf(standIn.site("alpha"), standIn.site("beta")), "saved")
                DomainStorage.adjustScore(standIn.site("beta"), 50)
            }
            val web = start()
            val rejected = web.result(web.call("DomainPlugin", "background"))
            assertEquals("No domain option", rejected.getJSONObject("error").getString("message"))
            val resolved = web.result(web.call("DomainPlugin", "background", JSONObject().put("domain", standIn.site("gamma"))))
            assertTrue(resolved.getBoolean("success"))

            waitFor(Duration.ofSeconds(5)) {
                DomainStorage.getDomainsByKey().list().count { it.lastTested > 0 } == 3
            }
            val scores = DomainStorage.getDomainsByKey().list().associate { it.domain to it.score }
            assertEquals(25, scores[standIn.site("alpha")])
            assertEquals(50, scores[standIn.site("beta")])
            assertTrue(scores[standIn.site("gamma")]!! > 50)

            val logs = standIn.state().getJSONArray("logs")
            val types = (0 until logs.length()).map { logs.getJSONObject(it) }.onEach {
                assertEquals("gamma", it.getString("site"))
                assertEquals("device-1", it.getJSONObject("params").getString("device_id"))
            }.map { it.getString("type") }
            assertTrue("source" in types)
            assertEquals(2, types.count { it == "domain" })
        }
    }
}
