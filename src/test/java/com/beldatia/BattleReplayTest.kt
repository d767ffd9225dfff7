/*
 * These tests play whole battles on a shared test server and check the replays they upload. Steve
 * and Alex get teams from local pastes, and Carol only listens. Each battle is replayed from a log
 * file by the server's "battle" command. The tests then read the uploaded JSON under web/replays
 * by the id in the chat link, and count chat messages to check who was told.
 */
package com.beldatia

import com.beldatia.TestServer.told
import com.beldatia.replays.config.ReplayConfigs
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BattleReplayTest {
    /**
     * The pastes must exist before /giveteamother runs, and waiting for "You received" ensures
     * both parties are filled before any test uses them.
     */
    private val host = TestServer.start().apply {
        handle("join Steve")
        handle("join Alex")
        handle("join Carol")
        TestServer.paste("steve", "Chompy (Garchomp)\n- Earthquake")
        TestServer.paste("alex", "Pikachu\n- Thunderbolt")
        handle("/giveteamother Steve pokepast.es/steve")
        handle("/giveteamother Alex pokepast.es/alex")
        told("Steve", "You received")
        told("Alex", "You received")
    }
    private val replays = Path.of("web/replays")

    /**
     * Files.list opens a directory stream, so `use` closes it after counting.
     */
    private fun replayCount() = Files.list(replays).use { it.count() }

    /**
     * The command line names both sides, the winner and the turn count; trimIndent strips the raw
     * string's indentation before the file is written.
     */
    private fun battle(line: String, log: String) {
        Files.writeString(Path.of("battle.log"), log.trimIndent())
        host.handle("battle $line battle.log")
    }

    @Test
    fun `a PvP victory uploads the cleaned replay and broadcasts its link`() {
        // Steve's first party slot is the Garchomp named Chompy, and its UUID in the log is what
        // capture renames.
        val chomp = Cobblemon.storage.getParty(host.player("Steve")).get(0)!!.uuid
        // The cleaned log keeps the switch and move, only Pikachu's last HP line (61/100), drops
        // Chompy's unconfirmed faint, and maps the win UUID to Alex, who is on side two.
        battle("Steve Alex Alex 6", """
            |request|{"side":{}}
            |switch|p1a: $chomp|Garchomp|100/100
            |move|p1a: $chomp|Earthquake|p2a: Pikachu
            |-damage|p2a: Pikachu|183/300
            |-damage|p2a: Pikachu|61/100
            |-damage|p1a: $chomp|0 fnt
            |win|${host.player("Alex").method_5667()}
        """)
        // Carol was in neither battle, so receiving the link proves it was broadcast server-wide.
        host.told("Carol", "[Eclipse Replay] Steve vs Alex - Watch Replay <https://replays.example/replay/")

        // The id is taken from Carol's latest message, which must therefore be this broadcast.
        val id = Regex("replay/(\\w+)>").find(host.player("Carol").messages.last())!!.groupValues[1]
        val replay = JsonParser.parseString(Files.readString(replays.resolve("$id.json"))).asJsonObject
        assertEquals("Steve", replay["player1"].asJsonObject["name"].asString)
        assertEquals("[\"Garchomp\"]", replay["player1"].asJsonObject["team"].toString())
        assertEquals("Alex", replay["player2"].asJsonObject["name"].asString)
        assertEquals(2, replay["winnerSide"].asInt)
        assertEquals(6, replay["turns"].asInt)
        assertEquals(ReplayConfigs.config.serverUuid, replay["serverUuid"].asString)
        assertEquals(
            "|switch|p1a: Chompy|Garchomp|100/100\n|move|p1a: Chompy|Earthquake|p2a: Pikachu\n" +
                "|-damage|p2a: Pikachu|61/100\n|win|Alex",
            replay["battleLog"].asString,
        )
    }

    @Test
    fun `short and non-PvP battles upload nothing, and with broadcasting off only the players hear`() {
        // Broadcast is switched off for this test and back on at its end, since the server and
        // config are shared.
        ReplayConfigs.update { it.copy(broadcastToServer = false) }
        val before = replayCount()
        val heard = listOf("Steve", "Alex", "Carol").map { host.player(it).messages.size }
        // Trace: three turns falls below four, "wild" is not PvP, and only the four-turn PvP
        // battle uploads, so the replay count rises by exactly one.
        battle("Steve Alex Steve 3", "|turn|3")
        battle("Steve wild Steve 8", "|turn|8")
        battle("Steve Alex Steve 4", "|turn|4")
        // The notice can land after handle returns, so the test polls until both players have
        // something new.
        TestServer.await("both players to hear of the replay") {
            host.player("Steve").messages.size > heard[0] && host.player("Alex").messages.size > heard[1]
        }

        assertEquals(before + 1, replayCount())
        assertEquals(heard[2], host.player("Carol").messages.size)
        assertTrue("Steve vs Alex - Watch Replay" in host.player("Alex").messages.last())
        ReplayConfigs.update { it.copy(broadcastToServer = true) }
    }
}
