/*
 * Runs one battle between two joined players, stops the server, and then checks that the queued
 * replay was still stored and that Alex was sent its link.
 */
package com.beldatia

import com.beldatia.di.ServiceLocator
import com.beldatia.replays.capture.CapturedBattle
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServerStopTest {
    @Test
    fun `stopping lets a queued upload finish, then shuts the upload service down`() {
        val host = TestServer.start()
        host.handle("join Steve")
        host.handle("join Alex")
        Files.writeString(Path.of("battle.log"), "|turn|5")
        host.handle("battle Steve Alex Steve 5 battle.log")
        host.stop()

        assertEquals(1, Files.list(Path.of("web/replays")).use { it.count() })
        assertTrue(host.player("Alex").messages.any { "Steve vs Alex - Watch Replay" in it })
        // After shutdown, an async upload must be refused and logged as dropped instead of being
        // run.
        ServiceLocator.uploadService.uploadAsync(CapturedBattle("pvp", "singles", "u", "Steve", listOf(), null, null, null, 0, null, 5, 75, ""))
        assertTrue("dropping replay" in TestServer.log)
    }
}
