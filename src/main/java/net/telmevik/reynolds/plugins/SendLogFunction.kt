/*
 * Sends one background log entry: it adds the device id to the given params, changing that object
 * in place, and posts them with the bound domain and type. Failures are only printed.
 */
package net.telmevik.reynolds.plugins

import app.network.DeviceId
import app.network.HttpClient
import org.json.JSONObject

internal class SendLogFunction(
    private val domain: String,
    private val type: String,
    private val plugin: DomainPlugin
) : suspend (JSONObject) -> Unit {
    override suspend fun invoke(params: JSONObject) {
        try {
            params.put("device_id", DeviceId.get(plugin.activity))
            HttpClient.logSourceOrDomain(domain, type, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
