/*
 * Runs a remote fetch with no user-facing events and records its start, count or failure in
 * Tracing.fallback. Every exception is printed and swallowed, so a caller that awaits this never
 * sees one.
 */
package net.telmevik.reynolds.plugins

import network.Tracing

internal class FallbackFetchCoroutine(private val plugin: DomainPlugin) {
    suspend fun run() {
        try {
            Tracing.fallback.start()
            try {
                val count = plugin.fetchRemoteDomains(false)
                Tracing.fallback.finish(count)
            } catch (e: Exception) {
                Tracing.fallback.fail(e)
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
