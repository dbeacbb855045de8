package net.telmevik.reynolds.plugins

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import net.telmevik.reynolds.SharkBrowserActivity

@CapacitorPlugin()
class SharkBrowserPlugin : Plugin() {
    @PluginMethod
    fun open(call: PluginCall) {
        activity.startActivity(Intent(context, SharkBrowserActivity::class.java).apply {
            putExtra("title", call.getString("title"))
            putExtra("url", call.getString("url"))
            putExtra("isTest", call.getBoolean("isTest", false))
            putExtra("baseUrl", call.getString("baseUrl"))
            putExtra("transferToWallet", call.getInt("transferToWallet", 0))
            call.getArray("extensions")?.let { putExtra("extensions", it.toString()) }
        })
        call.resolve()
    }
}
