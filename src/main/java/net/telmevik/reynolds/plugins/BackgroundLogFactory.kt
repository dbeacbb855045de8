/*
 * Turns a log type into a SendLogFunction bound to this factory's domain and plugin.
 */
package net.telmevik.reynolds.plugins

import org.json.JSONObject

internal class BackgroundLogFactory(private val domain: String, private val plugin: DomainPlugin) : (String) -> (suspend (JSONObject) -> Unit) {
    override fun invoke(type: String): suspend (JSONObject) -> Unit {
        return SendLogFunction(domain, type, plugin)
    }
}
