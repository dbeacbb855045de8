/*
 * Holds the plugin classes that MainActivity passes to the bridge's init. The init block fills the
 * list on construction, so each new instance holds the same nine classes in this order. To add a
 * plugin, add its class here.
 */
package net.telmevik.reynolds

import co.boundstate.BranchDeepLinks
import com.whitestein.securestorage.SecureStoragePlugin
import com.getcapacitor.Plugin
import net.telmevik.reynolds.plugins.DomainPlugin
import net.telmevik.reynolds.plugins.DownloadPlugin
import net.telmevik.reynolds.plugins.SentryPlugin
import net.telmevik.reynolds.plugins.SetupPlugin
import net.telmevik.reynolds.plugins.SharkBrowserPlugin
import net.telmevik.reynolds.plugins.StartupLoggerPlugin
import net.telmevik.reynolds.plugins.UpgradePlugin

class PluginList : ArrayList<Class<out Plugin?>?>() {
    init {
        add(SetupPlugin::class.java)
        add(StartupLoggerPlugin::class.java)
        add(SharkBrowserPlugin::class.java)
        add(SentryPlugin::class.java)
        add(SecureStoragePlugin::class.java)
        add(BranchDeepLinks::class.java)

        add(UpgradePlugin::class.java)
        add(DownloadPlugin::class.java)
        add(DomainPlugin::class.java)
    }
}
