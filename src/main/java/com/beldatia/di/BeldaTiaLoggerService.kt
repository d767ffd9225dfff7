package com.beldatia.di

/**
 * Interface for the mod's logger.
 * Services log through it instead of holding an SLF4J logger of their own.
 */
interface BeldaTiaLoggerService {
    fun info(message: String)
    fun debug(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun error(message: String, throwable: Throwable)
}
