package com.beldatia.replays.capture

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.beldatia.di.BeldaTiaLoggerService

/**
 * Service for capturing and processing battle information.
 */
class BattleCaptureService(
    private val logger: BeldaTiaLoggerService
) {
    companion object {
        private const val MIN_TURNS = 4
    }

    /**
     * Captures battle information from a resolved PokemonBattle.
     *
     * @param battle The Cobblemon PokemonBattle instance
     * @param winners List of winning actors
     * @param losers List of losing actors
     * @return CapturedBattle if valid, null if should not be stored
     */
    fun capture(
        battle: PokemonBattle,
        winners: List<BattleActor>,
        losers: List<BattleActor>
    ): CapturedBattle? {
        // 1. Check minimum turns requirement
        if (battle.turn < MIN_TURNS) {
            // A battle on turn 3 or less is never stored.
            logger.debug("Skipping battle with only ${battle.turn} turns (min: $MIN_TURNS)")
            return null
        }

        // 2. Determine battle type and extract players
        val side1Actors = battle.side1.actors.toList()
        val side2Actors = battle.side2.actors.toList()

        // Side 2 may be empty. The player 2 fields then stay null.
        if (side1Actors.isEmpty()) {
            logger.warn("Battle has no actors on side 1")
            return null
        }

        // Just take the first actor for side 1 (should be player)
        val actor1 = side1Actors.first()
        // Try to get actor 2, but don't fail if missing
        val actor2 = side2Actors.firstOrNull()

        // Every captured battle gets this value.
        val battleType = "pvp"

        val (p1Uuid, p1Name, p1Team) = extractActorInfo(actor1)
        // Player 1's UUID is null unless actor1 is a PlayerBattleActor, so such battles are
        // dropped.
        if (p1Uuid == null) {
            logger.warn("Could not extract player 1 info from battle")
            return null
        }

        // Default p2 values
        var p2Uuid: String? = null
        var p2Name: String? = null
        var p2Team: List<String>? = null

        // p2Uuid is null for a non-player actor even when a name and team are read.
        if (actor2 != null) {
             val info = extractActorInfo(actor2)
             p2Uuid = info.first
             p2Name = info.second
             p2Team = info.third
        }

        // 3. Determine winner
        val winnerActor = winners.firstOrNull()
        // If no winner actor, or the winner is on neither side, default to 0 (Tie)
        val winnerSide = if (winnerActor == null) {
            // Only the first winner is checked. 0 also covers a winner found on neither side.
            0
        } else if (winnerActor in side1Actors) {
            1
        } else if (winnerActor in side2Actors) {
            2
        } else {
            0
        }

        // Set from the winner even when winnerSide is 0 because that actor is on neither side.
        val winnerName: String? = winnerActor?.name?.string

        // 4. Extract battle log
        val battleLog = extractBattleLog(battle)

        // 5. Create result
        // Estimate duration: ~15 seconds per turn
        val durationSeconds = battle.turn * 15

        // 6. Get format name
        val format = battle.format.battleType.name

        // "Wild" is used only in this log message when p2Name is null.
        logger.debug("Captured $battleType battle: $p1Name vs ${p2Name ?: "Wild"} ($format, ${battle.turn} turns)")

        // Duration is 15 seconds per turn, so 10 turns gives 150.
        return CapturedBattle(
            battleType = battleType,
            format = format,
            player1Uuid = p1Uuid,
            player1Name = p1Name,
            player1Team = p1Team,
            player2Uuid = p2Uuid,
            player2Name = p2Name,
            player2Team = p2Team,
            winnerSide = winnerSide,
            winnerName = winnerName,
            turns = battle.turn,
            durationSeconds = durationSeconds,
            battleLog = battleLog
        )
    }

    /**
     * Extracts identifying information from a BattleActor.
     * Returns a Triple of (uuid, name, team).
     */
    private fun extractActorInfo(actor: BattleActor): Triple<String?, String, List<String>> {
        // Null for any actor that is not a PlayerBattleActor.
        val uuid = if (actor is PlayerBattleActor) actor.uuid.toString() else null
        val name = actor.name.string
        val team = actor.pokemonList.map { it.originalPokemon.species.name }
        return Triple(uuid, name, team)
    }

    /**
     * Extracts the battle log from Showdown messages.
     * Filters out status update messages, converts Pokemon UUIDs to nicknames,
     * collapses HP lines for the same Pokemon, and removes false faint lines.
     */
    private fun extractBattleLog(battle: PokemonBattle): String {
        // Build mapping of UUIDs to Pokemon names
        val uuidToName = mutableMapOf<String, String>()

        // A later entry with the same UUID string overwrites an earlier one.
        for (actor in battle.actors) {
            // Add player UUID mapping
            if (actor is PlayerBattleActor) {
                uuidToName[actor.uuid.toString()] = actor.name.string
            }

            // Add Pokemon UUID mappings
            for (battlePokemon in actor.pokemonList) {
                val pokemonUuid = battlePokemon.uuid.toString()
                val pokemonName = getPokemonDisplayName(battlePokemon)
                uuidToName[pokemonUuid] = pokemonName
            }
        }

        // Split messages into trimmed lines
        val rawLines = battle.showdownMessages.flatMap { msg ->
            msg.split("\n")
                .asSequence()
                .map { it.trim() }
                .toList()
        }

        // Filter out status update lines
        val filteredLines = rawLines.filter { line ->
            !shouldSkipLine(line)
        }

        // Process HP lines: group consecutive lines for the same Pokemon and keep only one of them
        // (the first percentage-form line, otherwise the last line)
        val processedLines = mutableListOf<String>()
        // Keyed by the line minus its HP field. Insertion order is kept, so a run like A1, B1, A2
        // comes out as A's chosen line, then B's, with B1 moved after A's.
        val hpLinesByBase = mutableMapOf<String, MutableList<String>>()

        for (line in filteredLines) {
            val hpInfo = extractHpInfo(line)
            if (hpInfo != null) {
                val base = hpInfo.first
                hpLinesByBase.getOrPut(base) { mutableListOf() }.add(line)
            } else {
                // Not an HP-only line, flush all accumulated HP lines
                flushHpLines(hpLinesByBase, processedLines)
                // A non-HP line is written after the HP lines before it, so HP lines never move
                // past it.
                processedLines.add(line)
            }
        }

        // Flush any remaining HP lines
        flushHpLines(hpLinesByBase, processedLines)

        // Remove false fainted lines (damage lines with fainted status but no matching faint command)
        val finalLines = removeFalseFaintLines(processedLines)

        // Join and replace UUIDs with names
        var battleLog = finalLines.joinToString("\n")
        // Plain substring replacement over the joined log, so every occurrence of a player or
        // Pokemon UUID becomes its name, wherever it appears in a line.
        for ((uuid, name) in uuidToName) {
            battleLog = battleLog.replace(uuid, name)
        }

        return battleLog
    }

    /**
     * Extracts HP info from a line and returns the base content and HP value.
     * Base is the part of the line before the HP status.
     *
     * Examples:
     * - "|switch|p1a: Pikachu|Pikachu, L50|100/100" -> Pair("|switch|p1a: Pikachu|Pikachu, L50", "100/100")
     * - "|-damage|p1a: Pikachu|100/100" -> Pair("|-damage|p1a: Pikachu", "100/100")
     * - "|-damage|p1a: Pikachu|0 fnt" -> Pair("|-damage|p1a: Pikachu", "0 fnt")
     */
    private fun extractHpInfo(line: String): Pair<String, String>? {
        val parts = line.split("|")

        // "|-damage|p1a: X|50/100" splits into 4 parts, with an empty first part from the leading
        // pipe. Anything shorter cannot carry an HP field.
        if (parts.size < 4) return null

        val type = parts.getOrNull(1) ?: return null

        // Only process specific line types
        when (type) {
            "switch", "drag" -> {
                // Format: |switch|p1a: Name|Name, L50|HP/MaxHP
                // parts: [empty, "switch", "p1a: Name", "Name, L50", "HP/MaxHP" or "HP/MaxHP status"]
                // Base should be: |switch|p1a: Name|Name, L50
                val pokemonIdent = parts.getOrNull(2) ?: return null
                val pokemonName = parts.getOrNull(3) ?: return null
                // A switch or drag line needs a fifth part, so a 4-part switch line is not treated
                // as an HP line.
                val hp = parts.getOrNull(4) ?: return null

                if (!isHpValue(hp)) return null

                val baseContent = "|$type|$pokemonIdent|$pokemonName"
                return Pair(baseContent, hp)
            }
            "-damage", "-heal" -> {
                // Format: |-damage|p1a: Name|HP/MaxHP or |-damage|p1a: Name|0 fnt
                // parts: [empty, "-damage", "p1a: Name", "HP/MaxHP" or "0 fnt"]
                // Base should be: |-damage|p1a: Name
                val pokemonIdent = parts.getOrNull(2) ?: return null
                // Anything after the HP field, such as a "[from]" tag, is left out of the base.
                // Such lines still group with plain ones, and the kept line keeps its own suffix.
                val hp = parts.getOrNull(3) ?: return null

                if (!isHpValue(hp)) return null

                val baseContent = "|$type|$pokemonIdent"
                return Pair(baseContent, hp)
            }
            else -> return null
        }
    }

    /**
     * Checks if a string is an HP value (either "X/Y" format or "0 fnt" format).
     */
    private fun isHpValue(value: String): Boolean {
        val trimmed = value.trim()
        // Match "X/Y" format (optionally followed by more text)
        if (Regex("""\d+/\d+.*""").matches(trimmed)) return true
        // Match "0 fnt" or similar fainted format
        if (trimmed == "0 fnt" || trimmed.contains(" fnt")) return true
        return false
    }

    /**
     * Checks if an HP value is in percentage form (e.g., "54/100", "0/100")
     * vs pixel form (e.g., "89/300", "183/300").
     *
     * Percentage form uses max HP pool of 100.
     * Pixel form shows actual HP values.
     */
    private fun isPercentageHp(hp: String): Boolean {
        // Match HP format (optionally followed by status)
        val match = Regex("""(\d+)/(\d+)""").find(hp)
        if (match != null) {
            // Any max of exactly 100 counts as percentage form.
            val maxHp = match.groupValues[2].toIntOrNull() ?: return false
            // Percentage format has max HP pool of 100
            return maxHp == 100
        }
        // "0 fnt" format - consider as percentage (death status)
        return hp.trim() == "0 fnt"
    }

    /**
     * Flushes accumulated HP lines, keeping only the best one (percentage form preferred).
     */
    private fun flushHpLines(
        hpLinesByBase: MutableMap<String, MutableList<String>>,
        output: MutableList<String>
    ) {
        // With "|-damage|p1a: X|183/300" and "|-damage|p1a: X|61/100" in one group, the 61/100
        // line is kept. With only pixel-form lines, the last one is kept.
        for (lines in hpLinesByBase.values) {
            if (lines.isNotEmpty()) {
                // Find the best line: prefer percentage form (X/100) over pixel form (X/300, etc.)
                // If no percentage form exists, use the last line
                val bestLine = lines.find { line ->
                    val hpInfo = extractHpInfo(line)
                    hpInfo != null && isPercentageHp(hpInfo.second)
                } ?: lines.last()
                output.add(bestLine)
            }
        }
        // Cleared so the next run of HP lines starts with no groups.
        hpLinesByBase.clear()
    }

    /**
     * Removes false faint lines: "-damage" lines with a fainted HP status
     * for a Pokemon that never has a matching "faint" command in the log.
     */
    private fun removeFalseFaintLines(lines: List<String>): List<String> {
        val result = mutableListOf<String>()

        // Track which Pokemon have had actual faint commands
        val faintedPokemon = mutableSetOf<String>()

        // First pass: collect all Pokemon that have actual faint commands
        for (line in lines) {
            // The first pass reads the whole log, so a faint line that comes after its damage line
            // still counts.
            val parts = line.split("|")
            if (parts.getOrNull(1) == "faint") {
                val pokemon = parts.getOrNull(2)?.trim()
                if (pokemon != null) {
                    faintedPokemon.add(pokemon)
                }
            }
        }

        // Second pass: filter out false faint lines
        for (line in lines) {
            val parts = line.split("|")
            val type = parts.getOrNull(1)

            // Only damage lines are checked. Heal lines with a fainted status are always kept.
            if (type == "-damage") {
                val pokemon = parts.getOrNull(2)?.trim()
                val hp = parts.getOrNull(3)?.trim()

                // Check if this is a faint line (0 fnt)
                if (hp != null && (hp == "0 fnt" || hp.contains(" fnt"))) {
                    // Only keep if the Pokemon actually had a faint command
                    if (pokemon != null && pokemon !in faintedPokemon) {
                        logger.debug("Removing false faint line for $pokemon")
                        continue
                    }
                }
            }

            result.add(line)
        }

        return result
    }

    /**
     * Determines if a line should be skipped (filtered out).
     */
    private fun shouldSkipLine(line: String): Boolean {
        val trimmed = line.trim()

        // Skip empty lines
        if (trimmed.isEmpty()) return true

        // Lowercased so the update markers match in any case.
        val lowerTrimmed = trimmed.lowercase().trim()

        // Skip lines that are just "update" or "sideupdate"
        if (lowerTrimmed == "update" || lowerTrimmed == "sideupdate") return true

        // Skip short lines that start with "update" or "sideupdate"
        if (lowerTrimmed.startsWith("update") && lowerTrimmed.length <= 10) return true
        // "sideupdate" is 10 characters, so up to 5 trailing characters are still skipped.
        if (lowerTrimmed.startsWith("sideupdate") && lowerTrimmed.length <= 15) return true

        // Skip "p1" and "p2" status update markers
        if (lowerTrimmed == "p1" || lowerTrimmed == "p2") return true
        if (lowerTrimmed.matches(Regex("""^p[12]\s*$"""))) return true

        // Skip request messages (JSON battle state requests)
        if (trimmed.startsWith("|request|")) return true
        // Also catches request markers that do not start the line.
        if (trimmed.contains("|request|")) return true

        // Skip pp_update messages
        if (trimmed.startsWith("|pp_update|")) return true

        // Skip invalid choice messages
        if (trimmed.contains("[Invalid choice]")) return true

        // Skip battle result markers
        if (trimmed.startsWith("{\"winner\"")) return true
        // Case-sensitive, unlike the update checks above, and matches "end" plus at most 2
        // characters.
        if (trimmed.startsWith("end") && trimmed.length <= 5) return true

        return false
    }

    /**
     * Gets the display name for a Pokemon from a BattlePokemon.
     * Returns the nickname if set, otherwise capitalizes the species name.
     */
    private fun getPokemonDisplayName(battlePokemon: BattlePokemon): String {
        val pokemon = battlePokemon.effectedPokemon

        val nickname = pokemon.nickname?.string
        // A blank nickname falls back to the species name.
        if (!nickname.isNullOrBlank()) {
            return nickname
        }

        // Get species name and capitalize it
        val speciesName = pokemon.species.name
        // For example "pikachu" becomes "Pikachu". Only the first character changes.
        return speciesName.replaceFirstChar { it.uppercase() }
    }
}
