/*
 * Keeps one shared, thread-safe map from each OkHttp Call to its CallEvent.
 */
package io.sentry.android.okhttp

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.EventListener

class CallEventListener : EventListener() {
    companion object {
        val eventMap: MutableMap<Call, CallEvent> = ConcurrentHashMap()
    }
}
