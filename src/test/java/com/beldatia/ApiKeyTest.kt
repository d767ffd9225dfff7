/*
 * These tests exercise the replay API key checks end to end on a test server started with no key.
 * The server's log counts and the chat messages collected per player are read back as the key goes
 * from missing to wrong to correct. Every test shares one server and its players, so later
 * assertions depend on everything logged or sent earlier.
 */
package com.beldatia

import com.beldatia.TestServer.told
import com.beldatia.di.ServiceLocator
import com.beldatia.replays.capture.CapturedBattle
import com.beldatia.replays.config.ReplayConfigs
import com.beldatia.replays.upload.ReplayUploadService.UploadResult
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * PER_CLASS builds one instance, so `host` and its players persist across both tests and message
 * counts keep growing between them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiKeyTest {
    /**
     * With no key, startup logs the missing-key message once, and Op, joining as an operator, is
     * warned once before any test runs.
     */
    private val host = TestServer.start(apiKey = null).apply {
        handle("join Op op")
        handle("join Player")
    }
    private val missing = "no replay API key is configured"
    private val rejected = "the replay API rejected this server's key (HTTP 401"
    private val warned = "[Eclipse Replays] Replay uploads"

    /**
     * Goes straight to the upload service with a fixed battle between Op and Player, so no capture
     * filtering applies.
     */
    private fun upload() = ServiceLocator.uploadService.upload(
        CapturedBattle("pvp", "singles", "uuid-1", "Op", listOf(), "uuid-2", "Player", listOf(), 1, "Op", 4, 60, "|turn|4"),
    )

    /**
     * Counts are cumulative over the player's whole message history, so each assertion compares
     * totals rather than new messages.
     */
    private fun warnings(player: String) = host.player(player).messages.count { warned in it }

    @Test
    fun `key problems are logged once, warn operators at most every 30 minutes and clear on success`() {
        assertEquals(1, TestServer.count(missing))
        assertEquals(1, warnings("Op"))

        // Playing a battle makes the server attempt an upload without a key, which gives Op his
        // second warning.
        Files.writeString(Path.of("battle.log"), "|turn|5")
        host.handle("battle Op Player Op 5 battle.log")
        TestServer.await("the operator to be warned") { warnings("Op") == 2 }
        upload()
        // Two rejected uploads follow, yet the final tally shows the 401 logged once and Op still
        // at two warnings, while the non-operator Player never gets any.
        ReplayConfigs.update { it.copy(apiKey = "wrong") }
        assertTrue(upload() is UploadResult.Error)
        upload()
        host.handle("join Op2 op")
        host.told("Op2", "the API rejected this server's key")
        assertEquals(listOf(1, 1, 2, 0), listOf(TestServer.count(missing), TestServer.count(rejected), warnings("Op"), warnings("Player")))

        ReplayConfigs.update { it.copy(apiKey = TestServer.API_KEY) }
        assertTrue(upload() is UploadResult.Success)
        // A successful upload clears the key problem, so an operator joining afterwards is not
        // warned.
        host.handle("join Op3 op")
        assertEquals(0, warnings("Op3"))

        // After that success a new rejection counts as a fresh problem: it is logged a second time
        // and reaches Op3.
        ReplayConfigs.update { it.copy(apiKey = "wrong") }
        upload()
        host.told("Op3", "the API rejected this server's key")
        assertEquals(2, TestServer.count(rejected))
    }

    /**
     * Restoring "My Server" at the end keeps the shared config as the other test expects it.
     */
    @Test
    fun `operators joining while the server name is My Server are reminded to change it`() {
        val reminder = "Your server name is still set to 'My Server'. Update it in config/eclipse_playback/replays.json"
        host.handle("join Admin op")
        host.handle("join Guest")
        ReplayConfigs.update { it.copy(serverName = "Realm") }
        host.handle("join Admin2 op")
        ReplayConfigs.update { it.copy(serverName = "My Server") }

        assertTrue(host.player("Admin").messages.any { reminder in it })
        assertFalse(host.player("Guest").messages.any { reminder in it })
        assertFalse(host.player("Admin2").messages.any { reminder in it })
    }
}
