/*
 * Checks a first start from end to end: the default config files and folders appear, a server UUID
 * is generated and saved, a joining op is warned about the default server name, and the eclipse
 * list command answers from the default mapping.
 */
package com.beldatia

import com.beldatia.TestServer.told
import com.beldatia.replays.config.ReplayConfigs
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandInServer

class StartTest {
    @Test
    fun `start writes the defaults, keeps the server UUID and registers commands and events`() {
        val host = TestServer.start()

        assertTrue("\"flygon\"" in Files.readString(Path.of("config/beldatia/eclipse_pokemon.json")))
        assertTrue("\"redorb\"" in Files.readString(Path.of("config/eclipse_playback/item_mappings.json")))
        assertTrue(Files.isDirectory(Path.of("config/eclipse_playback/sprites")))
        assertTrue(Files.isDirectory(Path.of("config/eclipse_playback/beldatia_cache")))
        val uuid = JsonParser.parseString(Files.readString(TestServer.replaysJson)).asJsonObject["serverUuid"].asString
        // 36 characters is the length of a UUID in its standard hyphenated text form.
        assertEquals(36, uuid.length)
        assertTrue("Eclipse Playback initialized (1 mappings)" in TestServer.log)

        host.handle("join Steve op")
        host.told("Steve", "Your server name is still set to 'My Server'")
        host.handle("Steve: /beldatia eclipse list")
        host.told("Steve", "(eclipse) §fflygon §7-> §aexogon (Exogon)")

        // A second start reads the saved file, so the UUID must match and the generation message
        // must still appear only once in the log.
        StandInServer.start()
        assertEquals(uuid, ReplayConfigs.config.serverUuid)
        assertEquals(1, TestServer.count("Generated server UUID"))
    }
}
