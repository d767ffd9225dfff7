/*
 * These tests drive the config API and the item and replay config objects, then check them against
 * the JSON files they save or reload. Eclipse and custom species mappings go through
 * ServiceLocator.config. Item mappings and replay settings are read back after their files are
 * rewritten by hand. Every test shares one started server and the same config files, so a test
 * sees what earlier ones left there.
 */
package com.beldatia

import com.beldatia.config.ItemMapping
import com.beldatia.config.ItemMappings
import com.beldatia.di.ServiceLocator
import com.beldatia.replays.config.ReplayConfig
import com.beldatia.replays.config.ReplayConfigs
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfigApiTest {
    /**
     * Kotlin runs init blocks and property initializers in textual order, so the server starts
     * before `config` is read from the ServiceLocator.
     */
    init {
        TestServer.start()
    }

    private val config = ServiceLocator.config
    private val eclipseFile = Path.of("config/beldatia/eclipse_pokemon.json")
    private val itemFile = Path.of("config/eclipse_playback/item_mappings.json")

    private fun json(file: Path) = JsonParser.parseString(Files.readString(file)).asJsonObject

    @Test
    fun `mappings set and removed through the API are saved, and item and replay configs reload`() {
        // The key is trimmed and lower-cased before being saved, and each change is written to the
        // file at once.
        config.setEclipseMapping(" Garchomp ", "exogon")
        assertEquals("exogon", json(eclipseFile)["eclipseMappings"].asJsonObject["garchomp"].asJsonObject["eclipseSpecies"].asString)
        config.setCustomSpeciesMapping("Chompy", "garchomp")
        config.setCustomSpeciesMapping("Gone", "garchomp")
        // Removal matches keys regardless of case, so "GONE" deletes the entry saved as "gone".
        config.removeCustomSpeciesMapping("GONE")
        assertEquals("exogon", config.getEclipseSpecies("GARCHOMP"))
        val saved = json(eclipseFile)
        assertEquals("garchomp", saved["customSpecies"].asJsonObject["chompy"].asJsonObject["cobblemonSpecies"].asString)
        assertFalse(saved["customSpecies"].asJsonObject.has("gone"))

        // The display name "Shiny Charm" finds the custom key "shinycharm".
        Files.writeString(itemFile, """{"customMappings": {"shinycharm": {"namespace": "cobblemon", "itemId": "shiny_charm"}}}""")
        ItemMappings.reload()
        assertEquals(ItemMapping("cobblemon", "shiny_charm"), ItemMappings.getItemMapping("Shiny Charm"))

        // Updating writes replays.json at once, and reload reads back a hand-edited copy.
        ReplayConfigs.update { it.copy(serverName = "Realm") }
        assertEquals("Realm", json(TestServer.replaysJson)["serverName"].asString)
        Files.writeString(TestServer.replaysJson, Files.readString(TestServer.replaysJson).replace("Realm", "Other"))
        ReplayConfigs.reload()
        assertEquals("Other", ReplayConfigs.config.serverName)
    }

    @Test
    fun `the eclipse config normalises keys and skips entries without a species`() {
        // Trace: " Flygon " becomes "flygon"; Arbok has an empty species and is skipped; "MEGA" is
        // stored as "mega", giving one mapping of each kind.
        Files.writeString(eclipseFile, """{"eclipseMappings": {" Flygon ": {"eclipseSpecies": "exogon"}, "Arbok": {"eclipseSpecies": ""}},
            "customSpecies": {"MEGA": {"cobblemonSpecies": "garchomp"}}}""")
        config.reload()
        assertEquals("exogon", config.getEclipseSpecies("FLYGON "))
        assertFalse(config.hasEclipseMapping("arbok"))
        assertEquals("garchomp", config.getCustomSpecies("mega"))
        assertEquals(listOf(1, 1), listOf(config.getEclipseMappingCount(), config.getCustomSpeciesCount()))
    }

    @Test
    fun `item names map exactly first, then by suffix`() {
        // With no custom entries, only built-in rules apply. Per the test name an exact match is
        // tried first, then suffix rules, and "Leftovers" matches neither.
        Files.writeString(itemFile, "{}")
        ItemMappings.reload()
        assertEquals(ItemMapping("genesisforms", "charizardite-x"), ItemMappings.getItemMapping("Charizardite X"))
        assertEquals(ItemMapping("genesisforms", "venusaurite"), ItemMappings.getItemMapping("Venusaurite"))
        assertEquals(ItemMapping("genesisforms", "firium-z"), ItemMappings.getItemMapping("Firium Z"))
        assertEquals(ItemMapping("genesisforms", "fire_memory"), ItemMappings.getItemMapping("Fire Memory"))
        assertNull(ItemMappings.getItemMapping("Leftovers"))
    }

    @Test
    fun `the replay config sanitises the server name, trims the key and rewrites old files`() {
        // The bell character is removed and spaces trimmed. A name over 63 characters is cut to
        // 63, which also drops the trailing " b", and a blank name falls back to "My Server".
        assertEquals("Realm", ReplayConfig(serverName = "  Re\u0007alm ").sanitizedServerName())
        assertEquals("a".repeat(63), ReplayConfig(serverName = "a".repeat(63) + " b").sanitizedServerName())
        assertEquals("My Server", ReplayConfig(serverName = " \n ").sanitizedServerName())
        // The key is trimmed, and an all-blank key counts as none.
        assertEquals("abc", ReplayConfig(apiKey = "  abc ").effectiveApiKey)
        assertNull(ReplayConfig(apiKey = "   ").effectiveApiKey)

        // Loading an older file fills the null name with the default but keeps broadcast off. The
        // file is then rewritten with the current help text and an apiKey field.
        Files.writeString(TestServer.replaysJson, """{"serverName": null, "broadcastToServer": false, "apiKeyHelp": "old"}""")
        ReplayConfigs.reload()
        assertEquals("My Server", ReplayConfigs.config.serverName)
        assertFalse(ReplayConfigs.config.broadcastToServer)
        val rewritten = json(TestServer.replaysJson)
        assertEquals(ReplayConfig.REGISTER_URL, rewritten["apiKeyHelp"].asString)
        assertEquals(true, rewritten.has("apiKey"))
    }
}
