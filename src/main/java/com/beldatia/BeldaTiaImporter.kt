package com.beldatia

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.beldatia.command.GiveTeamCommand
import com.beldatia.config.ItemMappings
import com.beldatia.di.EclipsePokemonConfigService
import com.beldatia.di.BeldaTiaApiService
import com.beldatia.di.BeldaTiaLoggerService
import com.beldatia.di.ServiceLocator
import com.beldatia.replays.capture.BattleCaptureService
import com.beldatia.replays.config.ReplayConfigs
import com.beldatia.replays.upload.ReplayUploadService
import com.beldatia.replays.upload.SpriteUploadService
import com.beldatia.replays.upload.UploadAuthNotifier

import java.util.UUID

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583

/**
 * Eclipse Playback - Paste Team & Battle Replays
 *
 * A Fabric mod for Cobblemon that:
 * - Imports Pokémon teams from Beldatia URLs
 * - Records PvP battles and uploads replays to Eclipse Playback API
 *
 * Services are obtained through the ServiceLocator.
 */
object BeldaTiaImporter : ModInitializer {

    const val MOD_ID = "eclipse_playback"

    private val DEFAULT_SERVER_NAME = "My Server"

    // Service accessors
    private val logger: BeldaTiaLoggerService get() = ServiceLocator.logger
    /**
     * These getters resolve through ServiceLocator on every access instead of caching an instance
     * when the object is created.
     */
    private val config: EclipsePokemonConfigService get() = ServiceLocator.config
    private val api: BeldaTiaApiService get() = ServiceLocator.api
    private val captureService: BattleCaptureService get() = ServiceLocator.captureService
    private val uploadService: ReplayUploadService get() = ServiceLocator.uploadService
    private val spriteUploadService: SpriteUploadService get() = ServiceLocator.spriteUploadService

    override fun onInitialize() {
        logger.info("Eclipse Playback initializing...")

        // Initialize cache
        val configPath = FabricLoader.getInstance().configDir.resolve(MOD_ID)
        // The cache lives under the mod's own folder in the Fabric config directory.
        api.initCache(configPath)

        // Initialize config services
        config.initialize()
        ItemMappings.initialize()
        ReplayConfigs.initialize()

        // Generate server UUID if needed
        if (ReplayConfigs.config.serverUuid.isBlank()) {
            // A UUID is generated only while the stored value is blank, so an existing one is
            // kept.
            ReplayConfigs.update { config ->
                config.copy(serverUuid = UUID.randomUUID().toString())
            }
            logger.info("Generated server UUID: ${ReplayConfigs.config.serverUuid}")
        }

        // Register commands
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            GiveTeamCommand.register(dispatcher)
        }

        // Register battle event handler (check enabled flag inside)
        registerBattleEvents()

        // Register player join handler for config reminder
        registerConfigReminder()

        // Give the auth notifier the running server
        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            UploadAuthNotifier.bindServer(server)
        }

        // Unbind the server, then shut down the upload services
        ServerLifecycleEvents.SERVER_STOPPING.register {
            UploadAuthNotifier.bindServer(null)
            uploadService.shutdown()
            spriteUploadService.shutdown()
        }

        // Report whether an API key is present and upload any new sprites
        if (ReplayConfigs.config.enabled) {
            // The startup report and the sprite upload happen only when replays are enabled.
            UploadAuthNotifier.reportStartupState(
                logger,
                ReplayConfigs.config.effectiveApiKey != null,
            )
            spriteUploadService.uploadNewSprites()
        }

        logger.info("Eclipse Playback initialized (${config.getMappingCount()} mappings)")
        if (ReplayConfigs.config.enabled) {
            logger.info("Battle replays enabled - Server: ${ReplayConfigs.config.sanitizedServerName()}")
        }
    }

    /**
     * The enabled flag is read once here. A false value skips the subscription entirely, not just
     * the recording.
     */
    private fun registerBattleEvents() {
        val cfg = ReplayConfigs.config
        if (!cfg.enabled) {
            logger.info("Battle replays disabled in config")
            return
        }

        // Low priority lets other victory handlers run first. The handler is registered only if
        // replays were enabled at startup, so turning them on later takes a restart.
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.LOW) { event ->
            onBattleVictory(event)
        }
        logger.debug("Registered PvP battle replay event handler")
    }

    /**
     * Called when a battle ends - captures replay data and uploads.
     */
    private fun onBattleVictory(event: BattleVictoryEvent) {
        val battle = event.battle
        if (!battle.isPvP) {
            return // Only record PvP
        }

        // Players are gathered before capture. Actors with a null entity are dropped, so the
        // upload may go to fewer players than took part.
        val players = battle.actors
            .filterIsInstance<PlayerBattleActor>()
            .mapNotNull { it.entity }

        // Capture failures are caught so they never propagate into the battle-victory event. Only
        // the message is logged, not the stack trace.
        try {
            val capturedData = captureService.capture(
                battle = battle,
                winners = event.winners,
                losers = event.losers
            )

            // A null capture means nothing is uploaded for this battle.
            if (capturedData != null) {
                uploadService.uploadAsync(capturedData, players)
            }
        } catch (e: Exception) {
            logger.error("Failed to capture battle replay: ${e.message}")
        }
    }

    /**
     * Register handler to remind operators about default server name.
     */
    private fun registerConfigReminder() {
        val cfg = ReplayConfigs.config
        if (!cfg.enabled) return

        // This is registered only when replays were enabled at startup. The server name is read
        // from the live config on each join, not from cfg.
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            val player = handler.field_14140

            // This runs for every joining player, whatever the server name.
            UploadAuthNotifier.warnIfOperator(player)

            // Remind operators (permission level 2) while the server name is still the default
            if (ReplayConfigs.config.serverName == DEFAULT_SERVER_NAME &&
                player.method_5687(2)
            ) {
                // The text repeats "My Server" and the replays.json path literally, so changing
                // DEFAULT_SERVER_NAME or the config location means changing these strings too.
                player.method_7353(
                    class_2561.method_43470("[Eclipse Replays] ")
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1065).method_10982(true))
                        .method_10852(
                            class_2561.method_43470("Your server name is still set to 'My Server'. Update it in ")
                                .method_10862(class_2583.field_24360.method_10977(class_124.field_1054).method_10982(false))
                        )
                        .method_10852(
                            class_2561.method_43470("config/eclipse_playback/replays.json")
                                .method_10862(class_2583.field_24360.method_10977(class_124.field_1068).method_30938(true))
                        ),
                    false
                )
            }
        }
    }
}
