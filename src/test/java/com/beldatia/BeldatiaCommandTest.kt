/*
 * These tests check the /beldatia command on a shared server where Steve is an operator and Alex
 * is not. They look at the export of a party to a new paste, the reload of the eclipse mapping
 * file, and the listing of mappings. Each reload reads config/beldatia/eclipse_pokemon.json, so
 * every test writes that file before running the command.
 */
package com.beldatia

import com.beldatia.TestServer.told
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BeldatiaCommandTest {
    /**
     * Steve's op status is what makes reload and the eclipse subcommands visible to him; Alex sees
     * them as unknown.
     */
    private val host = TestServer.start().apply {
        handle("join Steve op")
        handle("join Alex")
    }
    private val eclipseConfig = Path.of("config/beldatia/eclipse_pokemon.json")

    @Test
    fun `beldatia exports the party as a new paste and answers with its link`() {
        // /giveteam first fills Steve's party, and the export then reads that party back. So
        // "Rough Skin" returns as the stored "Roughskin", while the rest of the set round-trips
        // unchanged.
        TestServer.paste("team", "Chompy (Garchomp) (F) @ Life Orb\nAbility: Rough Skin\nTera Type: Fire\nAdamant Nature\n- Earthquake")
        host.handle("Steve: /giveteam pokepast.es/team")
        host.told("Steve", "Successfully imported")
        host.handle("Steve: /beldatia")
        host.told("Steve", "Your BeldaTia: https://pokepast.es/")

        // The new paste's id comes from the reply link, and the exported text is read from the
        // fake paste host's files.
        val link = Regex("<https://pokepast.es/(\\w+)>").find(host.player("Steve").messages.last())!!
        assertEquals(
            "Chompy (Garchomp) (F) @ Life Orb\nAbility: Roughskin\nTera Type: Fire\nAdamant Nature\n- Earthquake",
            Files.readString(Path.of("web/pastes/${link.groupValues[1]}.txt")),
        )
        host.handle("Alex: /beldatia")
        host.told("Alex", "Your party is empty — nothing to export.")
    }

    @Test
    fun `beldatia reload rereads the mappings for admins only`() {
        // Keys are listed in lower case, so "Arbok" appears as "arbok".
        Files.writeString(eclipseConfig, """{"eclipseMappings": {"Flygon": {"eclipseSpecies": "exogon"}, "Arbok": {"eclipseSpecies": "surusypia"}}}""")
        host.handle("Steve: /beldatia reload")
        host.told("Steve", "Eclipse Pokemon config reloaded! Loaded 2 mappings.")
        // A failed reload keeps the previous mappings, so the list still shows arbok afterwards.
        Files.writeString(eclipseConfig, "{ bad json")
        host.handle("Steve: /beldatia reload")
        host.told("Steve", "§cFailed to reload config:")
        host.handle("Steve: /beldatia eclipse list")
        host.told("Steve", "§7(eclipse) §farbok §7-> §asurusypia")
        host.handle("Alex: /beldatia reload")
        host.told("Alex", "Unknown or incomplete command")
    }

    @Test
    fun `beldatia eclipse list shows both kinds of mapping, or a hint when there are none`() {
        // Eclipse entries show a display name in parentheses. Custom species show their aspects in
        // brackets.
        Files.writeString(eclipseConfig, """{"eclipseMappings": {"flygon": {"eclipseSpecies": "exogon", "displayName": "Exogon"}},
            "customSpecies": {"surusypia": {"cobblemonSpecies": "surusypia", "aspects": ["eclipse", "x"]}}}""")
        host.handle("Steve: /beldatia reload")
        host.handle("Steve: /beldatia eclipse list")
        host.told("Steve", "§7(eclipse) §fflygon §7-> §aexogon (Exogon)")
        host.told("Steve", "§fsurusypia §7-> §asurusypia [§declipse, x§7]")

        // With only custom species left and no eclipse mappings, the listing ends with the usage
        // hint.
        Files.writeString(eclipseConfig, """{"customSpecies": {"surusypia": {"cobblemonSpecies": "surusypia"}}}""")
        host.handle("Steve: /beldatia reload")
        host.handle("Steve: /beldatia eclipse list")
        assertEquals("§7Usage: Write species name directly in beldatia", host.player("Steve").messages.last())

        // An empty object leaves neither kind of mapping, so only the "none configured" message is
        // sent.
        Files.writeString(eclipseConfig, "{}")
        host.handle("Steve: /beldatia reload")
        host.handle("Steve: /beldatia eclipse list")
        host.told("Steve", "No Pokemon mappings configured.")
    }
}
