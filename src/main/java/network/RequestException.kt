package network

import org.json.JSONObject

/**
 * A request that failed: no connection, a non-success status or an unreadable answer.
 */
class RequestException(val url: String, message: String, cause: Throwable? = null) : Exception(message, cause) {
    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("message", message)
}
