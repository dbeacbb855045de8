package app.async

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs the blocking execute() on Dispatchers.IO so the caller's thread is never blocked.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun Call.await(): Response = withContext(Dispatchers.IO) {
    return@withContext suspendCancellableCoroutine { continuation ->
        launch {
            try {
                val response = this@await.execute()
                // A response that arrives after cancellation is closed rather than dropped.
                continuation.resume(response) { response.close() }
            }
            catch (exception: Exception) {
                continuation.resumeWithException(exception)
            }
        }

        // Cancelling the caller cancels this scope and the call, so the blocked execute() returns.
        continuation.invokeOnCancellation {
            this@await.cancel()
            this@withContext.cancel()
        }
    }
}
