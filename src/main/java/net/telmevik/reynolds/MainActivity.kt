/*
 * Hosts the Capacitor bridge. Before the bridge starts, Firebase Analytics is tagged with the
 * device id and fixed app identifiers. On pause, cookies are flushed.
 */
package net.telmevik.reynolds

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import app.network.DeviceId
import com.getcapacitor.BridgeActivity
import com.google.firebase.analytics.FirebaseAnalytics

class MainActivity : BridgeActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setUserId(DeviceId.get(this))
        firebaseAnalytics.setUserProperty("app_id", "net.example.app")
        firebaseAnalytics.setUserProperty("app_version_name", "1.11.3")
        firebaseAnalytics.setUserProperty("app_version_code", "93")

        // Starts the bridge after super.onCreate, registering every plugin class in PluginList.
        init(savedInstanceState, PluginList())
    }

    // Store the new intent so that later getIntent() calls return it
    override fun onNewIntent(intent: Intent) {
        // The intent is assigned before the super call, so anything that reads getIntent() during
        // that call sees the new one.
        this.intent = intent
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause keeps cookies on disk if the process is killed while the activity is
        // in the background.
        CookieManager.getInstance().flush()
    }
}
