package com.beldatia.replays.config

/** Persisted replay config, written to config/eclipse_playback/replays.json. */
data class ReplayConfig(
    val enabled: Boolean = true,
    val serverName: String = DEFAULT_SERVER_NAME,
    val serverIp: String = "",
    val serverUuid: String = "",
    // Help text pointing admins at the registration page; this is not an API key.
    val apiKeyHelp: String = REGISTER_URL,
    // Null or blank counts as unset (see effectiveApiKey).
    val apiKey: String? = null,
    val broadcastToServer: Boolean = true,
    val broadcastFormat: String = DEFAULT_BROADCAST_FORMAT,
) {
    /**
     * Trimmed key, or null when unset or whitespace-only; e.g. "  abc " gives "abc".
     */
    val effectiveApiKey: String?
        get() = apiKey?.trim()?.takeIf { it.isNotEmpty() }

    /** Control-free, trimmed name capped at MAX_SERVER_NAME_LENGTH; falls back to the default when blank. */
    fun sanitizedServerName(): String {
        val cleaned = serverName.filterNot(Char::isISOControl).trim()
        val capped = if (cleaned.length > MAX_SERVER_NAME_LENGTH)
            // Trim again because cutting at the limit can leave a trailing space exposed.
            cleaned.take(MAX_SERVER_NAME_LENGTH).trim()
        else
            cleaned
        // Falls back when the name was only whitespace or control characters.
        return capped.ifBlank { DEFAULT_SERVER_NAME }
    }

    companion object {
        const val DEFAULT_SERVER_NAME = "My Server"
        const val REGISTER_URL = "https://replay-site.example/replays/register.html"
        const val MAX_SERVER_NAME_LENGTH = 64
        /**
         * Placeholders {player1}, {player2} and {url} sit inside MiniMessage markup.
         */
        const val DEFAULT_BROADCAST_FORMAT =
            "<gradient:#0fd9ff:#9145ff><bold>[Eclipse Replay]</bold></gradient> " +
                    "<white>{player1}</white> <gray>vs</gray> <white>{player2}</white> " +
                    "<gray>-</gray> <aqua><click:open_url:'{url}'><hover:show_text:'<gray>Click to watch replay'>" +
                    "<underlined>Watch Replay</underlined></hover></click></aqua>"
    }
}
