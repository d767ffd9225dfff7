package com.beldatia

import com.beldatia.di.ServiceLocator
import com.beldatia.replays.capture.CapturedBattle
import com.beldatia.replays.upload.ReplayUploadService.UploadResult
import com.sun.net.httpserver.HttpExchange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * One instance serves both tests, so the init block starts the server only once.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReplayUploadTest {
    init {
        TestServer.start()
    }

    private val battle = CapturedBattle("pvp", "singles", "uuid-1", "Steve", listOf(), null, null, null, 1, "Steve", 4, 60, "|turn|4")

    /** The replay API answers [status] with [body] from now on. */
    private fun apiAnswers(status: Int, body: String) {
        TestServer.web.server.removeContext("/api/battles.php")
        TestServer.web.server.createContext("/api/battles.php") { exchange: HttpExchange ->
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
    }

    @Test
    fun `a 2xx answer without both replay ids is an error`() {
        apiAnswers(200, """{"replayId": "abc"}""")
        assertEquals(UploadResult.Error("Missing replay identifiers in API response"), ServiceLocator.uploadService.upload(battle))
    }

    @Test
    fun `an error body that is not JSON is reported with the status`() {
        apiAnswers(500, "oops")
        assertEquals(UploadResult.Error("HTTP 500: oops"), ServiceLocator.uploadService.upload(battle))
        assertTrue("Failed to upload replay: HTTP 500: oops" in TestServer.log)
    }
}
