package com.beldatia.di

import com.beldatia.replays.capture.BattleCaptureService
import com.beldatia.replays.upload.ReplayUploadService
import com.beldatia.replays.upload.SpriteUploadService

/**
 * Service locator holding lazily created singleton service instances.
 */
object ServiceLocator {

    /**
     * Kotlin lazy is synchronized by default, so each service is built once even when first used
     * from several threads.
     */
    val logger: BeldaTiaLoggerService by lazy {
        BeldaTiaLoggerServiceImpl()
    }

    val parser: BeldaTiaParserService by lazy {
            BeldaTiaParserServiceImpl()
    }

    // Configuration service
    val config: EclipsePokemonConfigService by lazy {
        EclipsePokemonConfigServiceImpl()
    }

    // API service (stateless singleton)
    val api: BeldaTiaApiService by lazy {
        // Building api or any of the replay services first builds the shared logger, so they all
        // log through the same instance.
        BeldaTiaApiServiceImpl(logger)
    }

    // Battle capture service (uses logger)
    val captureService: BattleCaptureService by lazy {
        BattleCaptureService(logger)
    }

    // Replay upload service (uses logger)
    val uploadService: ReplayUploadService by lazy {
        ReplayUploadService(logger)
    }

    // Sprite upload service (uses logger)
    val spriteUploadService: SpriteUploadService by lazy {
        SpriteUploadService(logger)
    }

}
