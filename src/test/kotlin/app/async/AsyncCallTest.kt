package app.async

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class AsyncCallTest {
    @Test
    fun awaitRunsOnTheIoDispatcherAndCancelsWithItsCaller() = ServerSocket(0).use { silent ->
        var thread = ""
        val client = OkHttpClient.Builder().addInterceptor {
            thread = Thread.currentThread().name
            it.proceed(it.request())
        }.build()
        runBlocking {
            val job = launch { client.newCall(Request.Builder().url("http://127.0.0.1:${silent.localPort}/").build()).await() }
            delay(300)
            withTimeout(2000) { job.cancelAndJoin() }
        }
        assertTrue(thread.startsWith("DefaultDispatcher-worker"))
    }
}
