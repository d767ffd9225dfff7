/*
 * Registers Brigadier commands that move Cobblemon parties to and from pokepast.es pastes, plus
 * admin commands that reload and list the Eclipse species mappings. Importing goes through
 * executeForPlayer: it checks the URL host, writes an audit log line, then fetches and parses the
 * paste on a background thread. It then hands the parsed team back through method_9211().execute,
 * where importTeamToParty builds the Pokemon and replaces the party. Exporting reads the party on
 * the calling thread, builds the Showdown text, and uploads it in the background. The config and
 * parser are looked up through ServiceLocator each time they are used.
 */
package com.beldatia.command

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.beldatia.api.BeldaTiaAPI
import com.beldatia.di.EclipsePokemonConfigService
import com.beldatia.di.BeldaTiaParserService
import com.beldatia.di.ServiceLocator
import com.beldatia.parser.ShowdownExporter
import com.beldatia.parser.ShowdownPokemon
import java.net.URI
import java.util.concurrent.CompletableFuture
import me.lucko.fabric.api.permissions.v0.Permissions
import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.class_5250
import org.slf4j.LoggerFactory

object GiveTeamCommand {

    /**
     * One logger serves both error reports and the audit lines, which are tagged
     * "[beldatia-audit]" so they can be filtered out of the rest.
     */
    private val logger = LoggerFactory.getLogger("BeldaTia")

    /** Permission node for /beldatia (export your party to a BeldaTia). */
    const val PERM_EXPORT = "eclipse.playback.beldatia"
    /** Permission node for /giveteam. */
    const val PERM_GIVETEAM = "eclipse.playback.giveteam"
    /** Permission node for /giveteamother. */
    const val PERM_GIVETEAMOTHER = "eclipse.playback.giveteamother"
    /** Permission node for /beldatia reload and /beldatia eclipse list (admin). */
    const val PERM_ADMIN = "eclipse.playback.admin"
    
    /**
     * This getter reads ServiceLocator on every access rather than keeping a field, so each
     * command uses whatever service ServiceLocator holds at that moment.
     */
    private val config: EclipsePokemonConfigService
        get() = ServiceLocator.config
    private val parser: BeldaTiaParserService
        get() = ServiceLocator.parser

    /**
     * Both url arguments use greedyString, so the rest of the input, spaces included, becomes the
     * URL. Under /beldatia, the reload, eclipse and list nodes each check PERM_ADMIN with fallback
     * level 2, while the bare command falls back to level 0.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // /giveteam <url> - Give yourself a team
        dispatcher.register(
            class_2170.method_9247("giveteam")
                .requires(Permissions.require(PERM_GIVETEAM, 2))
                .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                    .executes { ctx -> executeSelf(ctx) })
        )

        // /beldatia - Export your team as a BeldaTia,
        //              with reload + eclipse list subcommands (require admin)
        dispatcher.register(
            class_2170.method_9247("beldatia")
                .requires(Permissions.require(PERM_EXPORT, 0))
                .executes { ctx -> executeExport(ctx) }
                .then(class_2170.method_9247("reload")
                    .requires(Permissions.require(PERM_ADMIN, 2))
                    .executes { ctx -> executeReload(ctx) })
                .then(class_2170.method_9247("eclipse")
                    .requires(Permissions.require(PERM_ADMIN, 2))
                    .then(class_2170.method_9247("list")
                        .requires(Permissions.require(PERM_ADMIN, 2))
                        .executes { ctx -> executeEclipseList(ctx) }))
        )

        // /giveteamother <player> <url> - Give another player a team
        dispatcher.register(
            class_2170.method_9247("giveteamother")
                .requires(Permissions.require(PERM_GIVETEAMOTHER, 2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                        .executes { ctx -> executeOther(ctx) }))
        )
    }

    private fun executeReload(context: CommandContext<class_2168>): Int {
        val source = context.source
        
        // Any exception from reload or from counting is shown to the sender and returns 0. The
        // success message passes true, so it also goes out as broadcast feedback.
        return try {
            config.reload()
            val count = config.getMappingCount()
            source.method_9226(
                { class_2561.method_43470("§aEclipse Pokemon config reloaded! Loaded $count mappings.") },
                true
            )
            1
        } catch (e: Exception) {
            source.method_9213(class_2561.method_43470("§cFailed to reload config: ${e.message}"))
            0
        }
    }
    
    /**
     * Export the sender's party as a BeldaTia and upload it to pokepast.es.
     * Available to everyone by default (permission level 0).
     */
    private fun executeExport(context: CommandContext<class_2168>): Int {
        // The command needs a player source, because the export reads that player's own party.
        val source = context.source
        val player = source.method_44023()
        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."))
            return 0
        }

        // Snapshot the party before going async.
        val party = Cobblemon.storage.getParty(player)
        // mapNotNull drops empty slots. If only slots 0 and 3 hold Pokemon, the team has two
        // entries in slot order.
        val team = (0 until party.size()).mapNotNull { party.get(it) }
        if (team.isEmpty()) {
            source.method_9213(class_2561.method_43470("Your party is empty — nothing to export."))
            return 0
        }

        source.method_9226({ class_2561.method_43470("Uploading your team to pokepast.es...") }, false)

        // The Showdown text and the username are computed on this thread, so the background task
        // only works with plain strings and never reads the live party.
        val showdownText = ShowdownExporter.exportTeam(team)
        val username = player.method_5477().string

        // runAsync with no executor runs on the common ForkJoin pool, so the HTTP upload does not
        // block command handling.
        CompletableFuture.runAsync {
            try {
                val pasteUrl = BeldaTiaAPI.createPaste(showdownText, "$username's team", username)
                // The reply is queued through method_9211().execute instead of being sent from the
                // pool thread.
                source.method_9211().execute {
                    // The paste URL is shown as aqua, underlined text whose click event opens that
                    // same URL.
                    val link: class_5250 = class_2561.method_43470(pasteUrl).method_10862(
                        class_2583.field_24360
                            .method_10977(class_124.field_1075)
                            .method_30938(true)
                            .method_10958(class_2558(class_2558.class_2559.field_11749, pasteUrl))
                    )
                    val msg: class_5250 = class_2561.method_43470("Your BeldaTia: ")
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1060))
                        .method_10852(link)
                    source.method_9226({ msg }, false)
                }
            } catch (e: Exception) {
                // The exception is logged in full, but the player only sees its message, or
                // "unknown error" when the message is null.
                logger.error("Failed to upload BeldaTia for ${player.method_5477().string}", e)
                source.method_9211().execute {
                    source.method_9213(class_2561.method_43470("Failed to upload paste: ${e.message ?: "unknown error"}"))
                }
            }
        }

        // Returning 1 means the upload was started. Whether it worked is only reported later by
        // the async task.
        return 1
    }

    /**
     * This still returns 1 when nothing is configured and only prints a hint. Each non-empty map
     * gets its own header with the entry count.
     */
    private fun executeEclipseList(context: CommandContext<class_2168>): Int {
        val source = context.source
        val mappings = config.getAllEclipseMappings()
        val customSpecies = config.getAllCustomSpeciesMappings()
        
        if (mappings.isEmpty() && customSpecies.isEmpty()) {
            source.method_9226({ class_2561.method_43470("§eNo Pokemon mappings configured.") }, false)
            source.method_9226({ class_2561.method_43470("§7Add mappings in config/beldatia/eclipse_pokemon.json") }, false)
            return 1
        }
        
        if (mappings.isNotEmpty()) {
            source.method_9226({ class_2561.method_43470("§6=== Eclipse Prefix Mappings (${mappings.size}) ===") }, false)
            for ((baseSpecies, mapping) in mappings) {
                // A null displayName adds nothing. Otherwise it is appended in parentheses, such
                // as " (Shadow)".
                val desc = mapping.displayName?.let { " ($it)" } ?: ""
                source.method_9226({ class_2561.method_43470("§7(eclipse) §f$baseSpecies §7-> §a${mapping.eclipseSpecies}$desc") }, false)
            }
            source.method_9226({ class_2561.method_43470("§7Usage: Write \"(eclipse) Flygon\" in beldatia") }, false)
        }
        
        if (customSpecies.isNotEmpty()) {
            source.method_9226({ class_2561.method_43470("§6=== Custom Species (${customSpecies.size}) ===") }, false)
            for ((customName, mapping) in customSpecies) {
                val desc = mapping.displayName?.let { " ($it)" } ?: ""
                // Aspects are joined with commas inside brackets. For example, ["a","b"] renders
                // as [a, b]. A null list adds nothing.
                val aspects = mapping.aspects?.let { " [§d${it.joinToString(", ")}§7]" } ?: ""
                source.method_9226({ class_2561.method_43470("§f$customName §7-> §a${mapping.cobblemonSpecies}$desc$aspects") }, false)
            }
            source.method_9226({ class_2561.method_43470("§7Usage: Write species name directly in beldatia") }, false)
        }
        
        return 1
    }

    private fun executeSelf(context: CommandContext<class_2168>): Int {
        val source = context.source
        val url = StringArgumentType.getString(context, "url")
        val player = source.method_44023()

        if (player == null) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."))
            return 0
        }

        return executeForPlayer(source, player, url)
    }

    /**
     * The try also covers the synchronous part of executeForPlayer, so any exception thrown there
     * is reported as "Could not find player".
     */
    private fun executeOther(context: CommandContext<class_2168>): Int {
        val source = context.source
        val url = StringArgumentType.getString(context, "url")
        
        return try {
            val targetPlayer = class_2186.method_9315(context, "player")
            executeForPlayer(source, targetPlayer, url)
        } catch (e: Exception) {
            source.method_9213(class_2561.method_43470("Could not find player: ${e.message}"))
            0
        }
    }
    
    private fun isValidBeldaTiaHost(url: String): Boolean {
        return try {
            val trimmed = url.trim()
            val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
            val host = URI(withScheme).host?.lowercase()
            host == "pokepast.es"
        } catch (e: Exception) {
            false
        }
    }

    /** Compact, human-readable name of who ran the command, for the audit log. */
    private fun actorName(source: class_2168): String {
        // For a player source this is the player's name; otherwise it is method_9214's result. Any
        // exception falls back to "unknown".
        return try {
            source.method_44023()?.method_5477()?.string ?: source.method_9214()
        } catch (e: Exception) {
            "unknown"
        }
    }

    private fun executeForPlayer(source: class_2168, targetPlayer: class_3222, url: String): Int {
        if (!isValidBeldaTiaHost(url)) {
            source.method_9213(class_2561.method_43470("Invalid URL. Please use a pokepast.es URL."))
            return 0
        }

        val playerName = targetPlayer.method_5477().string
        val initiator = actorName(source)
        // This is false when the source is not a player, because the null from the safe call never
        // equals the target's method_5667 value.
        val selfTarget = source.method_44023()?.method_5667() == targetPlayer.method_5667()

        // Audit trail: who is assigning a team to whom, and from which paste.
        logger.info("[beldatia-audit] {} initiated giveteam on {}{} from {}",
            initiator, playerName, if (selfTarget) " (self)" else "", url)

        source.method_9226({ class_2561.method_43470("Fetching team from BeldaTia for $playerName...") }, false)

        // The fetch and the parse both run on the common pool. return@runAsync exits only the
        // lambda after the empty-paste message is queued.
        CompletableFuture.runAsync {
            try {
                val pasteContent = BeldaTiaAPI.fetchPasteContent(url)
                val team = parser.parse(pasteContent)

                if (team.isEmpty()) {
                    source.method_9211().execute {
                        source.method_9213(class_2561.method_43470("No Pokemon found in the paste."))
                    }
                    return@runAsync
                }

                // The party change is queued through method_9211().execute, so it runs where the
                // other replies are sent rather than on the pool thread.
                source.method_9211().execute {
                    importTeamToParty(source, targetPlayer, team, url)
                }

            } catch (e: Exception) {
                logger.error("Error fetching BeldaTia", e)
                source.method_9211().execute {
                    source.method_9213(class_2561.method_43470("Error fetching paste: ${e.message}"))
                }
            }
        }

        // Returning 1 only means the fetch was started; the import outcome arrives later.
        return 1
    }

    /**
     * Build the Pokemon first, then REPLACE the target's party with every
     * Pokemon that could be created (up to six).
     */
    private fun importTeamToParty(
        source: class_2168,
        targetPlayer: class_3222,
        team: List<ShowdownPokemon>,
        url: String
    ) {
        try {
            // Phase 1: build every Pokemon BEFORE touching the party.
            val validated = mutableListOf<Pair<Pokemon, String>>()
            // Only the first six entries are tried. A failed conversion is logged and skipped. For
            // example, eight entries with one failure among the first six yield five Pokemon.
            for (showdown in team.take(6)) {
                val pokemon = try {
                    showdown.toCobblemonPokemon()
                } catch (e: Exception) {
                    logger.error("Failed to create Pokemon: ${showdown.species}", e)
                    null
                }
                if (pokemon != null) validated.add(pokemon to showdown.displayName)
            }

            // Nothing has touched the party yet, so when every conversion fails the player keeps
            // their current team.
            if (validated.isEmpty()) {
                source.method_9213(class_2561.method_43470("No valid Pokemon could be created from the paste."))
                return
            }

            // Phase 2: replace the party — empty every slot, then add the new team.
            val party = Cobblemon.storage.getParty(targetPlayer)
            // Occupied slots are counted before anything is removed, so the audit line can report
            // how many were replaced.
            val removedCount = (0 until party.size()).count { party.get(it) != null }
            // Each occupied slot is read by index, and its Pokemon is removed by passing the
            // object to remove.
            for (i in party.size() - 1 downTo 0) {
                val existing = party.get(i) ?: continue
                party.remove(existing)
            }

            // The new Pokemon are added in paste order, and each label from displayName is echoed
            // to the sender.
            for ((pokemon, label) in validated) {
                party.add(pokemon)
                source.method_9226({ class_2561.method_43470("Added: $label") }, false)
            }

            logger.info("[beldatia-audit] {} imported {} Pokemon to {}'s party from {} — REPLACED {} existing party Pokemon",
                actorName(source), validated.size, targetPlayer.method_5477().string, url, removedCount)

            // Passing true sends this summary as broadcast feedback, unlike the per-Pokemon lines.
            source.method_9226({
                class_2561.method_43470("Successfully imported ${validated.size} Pokemon to ${targetPlayer.method_5477().string}'s party!")
            }, true)

            // Let the recipient know unless they ran the import themselves.
            val sourcePlayer = try { source.method_44023() } catch (e: Exception) { null }
            // The target is told separately when the command came from a non-player source or from
            // a different player.
            if (sourcePlayer == null || sourcePlayer != targetPlayer) {
                targetPlayer.method_43496(
                    class_2561.method_43470("You received ${validated.size} Pokemon from a BeldaTia import!")
                )
            }

        } catch (e: Exception) {
            // An exception from party access or from adding is logged and its message is shown to
            // the sender.
            logger.error("Error adding Pokemon to party", e)
            source.method_9213(class_2561.method_43470("Error: ${e.message}"))
        }
    }

}
