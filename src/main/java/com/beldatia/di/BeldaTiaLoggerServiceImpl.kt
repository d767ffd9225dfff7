/*
 * Forwards the mod's log calls to a single SLF4J logger named by modId, at info, debug, warn or
 * error level.
 */
package com.beldatia.di

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Production implementation that wraps SLF4J.
 * Provides consistent logging throughout the mod.
 */
class BeldaTiaLoggerServiceImpl(
    private val modId: String = "eclipse_playback"
) : BeldaTiaLoggerService {

    private val logger: Logger = LoggerFactory.getLogger(modId)

    override fun info(message: String) {
        logger.info(message)
    }

    override fun debug(message: String) {
        logger.debug(message)
    }

    override fun warn(message: String) {
        logger.warn(message)
    }

    override fun error(message: String) {
        logger.error(message)
    }

    /**
     * Passing the throwable as SLF4J's second argument logs its stack trace along with the
     * message.
     */
    override fun error(message: String, throwable: Throwable) {
        logger.error(message, throwable)
    }
}
