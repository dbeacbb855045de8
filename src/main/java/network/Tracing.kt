package network

import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SpanStatus
import org.json.JSONObject

/**
 * Performance tracing of the domain work: each trace is one Sentry transaction at a time.
 */
object Tracing {
    val test = Trace("test")
    val remote = Trace("remote")
    val fallback = Trace("fallback")
    val domains = Trace("domains")

    class Trace(private val name: String) {
        private var transaction: ITransaction? = null

        fun start() {
            transaction = Sentry.startTransaction(name, "domain")
        }

        fun begin(count: Int) {
            start()
            transaction?.setData("count", count)
        }

        fun finish(count: Int) = end(SpanStatus.OK) { it.setData("count", count) }

        fun record(domain: String, score: Int) = end(SpanStatus.OK) {
            it.setData("domain", domain)
            it.setData("score", score)
        }

        fun fail(e: Exception) = end(SpanStatus.INTERNAL_ERROR) { it.throwable = e }

        fun fail(errorId: String, e: Exception, extra: JSONObject) = end(SpanStatus.INTERNAL_ERROR) {
            it.setTag("errorId", errorId)
            it.setData("extra", extra.toString())
            it.throwable = e
        }

        private fun end(status: SpanStatus, describe: (ITransaction) -> Unit) {
            transaction?.let {
                describe(it)
                it.finish(status)
            }
            transaction = null
        }
    }
}
