package com.beldatia.api

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.pokemon.Pokemon
import com.beldatia.parser.BeldaTiaParser
import com.beldatia.parser.ShowdownPokemon
import org.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CompletableFuture

/**
 * BeldaTia API for fetching and parsing hosted Pokemon team pastes.
 * 
 * BeldaTia (https://pokepast.es/) is a service for hosting team paste data
 * in Pokemon Showdown format. This API fetches the raw text from pokepast.es
 * and parses it using BeldaTiaParser, then converts the parsed
 * data to actual Cobblemon Pokemon instances.
 * 
 * Supported URL formats:
 * - https://pokepast.es/abc123
 * - http://pokepast.es/abc123
 * - pokepast.es/abc123
 * - https://pokepast.es/abc123/raw (already raw)
 * 
 * Example usage:
 * ```java
 * // Fetch and parse - returns ready-to-use Cobblemon Pokemon
 * List<Pokemon> team = BeldaTiaAPI.INSTANCE.fetchAndParse("https://pokepast.es/abc123");
 * 
 * // Just parse to ShowdownPokemon (no Cobblemon conversion)
 * List<ShowdownPokemon> showdownTeam = BeldaTiaAPI.INSTANCE.parseToShowdown(pasteText);
 * ```
 */
object BeldaTiaAPI {

    /**
     * Exception thrown when BeldaTia operations fail
     */
    class BeldaTiaException : Exception {
        constructor(message: String) : super(message)
        constructor(message: String, cause: Throwable) : super(message, cause)
    }

    /**
     * Detailed validation result for UI feedback.
     */
    class ValidationResult(val url: String) {
        var fetchError: String? = null
        var rawPokemonCount: Int = 0
        val successfulPokemon: MutableList<PokemonValidation> = mutableListOf()
        val failedPokemon: MutableList<PokemonValidation> = mutableListOf()

        /** True if there were any errors or warnings */
        fun hasErrors(): Boolean =
            fetchError != null ||
            failedPokemon.isNotEmpty() ||
            successfulPokemon.any { it.missingMoves.isNotEmpty() || it.missingItem != null || it.missingAbility != null }
    }

    /**
     * Validation result for a single Pokemon
     */
    class PokemonValidation {
        var success: Boolean = false
        var showdownName: String? = null
        var nickname: String? = null
        var cobblemonSpecies: String? = null
        var errorReason: String? = null
        var movesExpected: Int = 0
        var movesLoaded: Int = 0
        val missingMoves: MutableList<String> = mutableListOf()
        var missingItem: String? = null
        var missingAbility: String? = null

        /** True if any moves, item, or ability failed to load */
        fun hasWarnings(): Boolean =
            missingMoves.isNotEmpty() || missingItem != null || missingAbility != null
    }

    // ==================== Constants ====================
    
    private val logger = LoggerFactory.getLogger("BeldaTia")
    /**
     * Both values are in milliseconds and apply separately to connecting and to each read, so one
     * request can take longer than 15 s overall.
     */
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 15000
    
    /** Maximum number of cached entries to prevent unbounded memory growth */
    private const val MAX_CACHE_SIZE = 500
    
    // In-memory cache for paste content (access-ordered, evicts least recently used)
    private val contentCache: MutableMap<String, String> = Collections.synchronizedMap(
        object : LinkedHashMap<String, String>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean {
                return size > MAX_CACHE_SIZE
            }
        }
    )
    
    // Cache directory (set by init method)
    private var cacheDir: Path? = null
    /**
     * This becomes false only when the cache directory cannot be created. It then disables the
     * in-memory cache as well as the disk cache. If initCache is never called, cacheDir stays null
     * and only memory is used.
     */
    private var cachingEnabled = true
    
    // ==================== Cache Management ====================
    
    /**
     * Initialize the cache directory. Should be called during mod initialization.
     * If not called, only the in-memory cache is used.
     */
    @JvmStatic
    fun initCache(configDir: Path) {
        cacheDir = configDir.resolve("beldatia_cache")
        try {
            Files.createDirectories(cacheDir)
            logger.info("BeldaTia cache initialized at $cacheDir")
        } catch (e: Exception) {
            logger.warn("Failed to create cache directory: ${e.message}")
            cachingEnabled = false
        }
    }
    
    /**
     * Clears all cached paste content from both memory and disk.
     */
    @JvmStatic
    fun clearCache() {
        contentCache.clear()
        cacheDir?.let { dir ->
            try {
                Files.list(dir).use { stream ->
                    stream.forEach { file ->
                        try {
                            // A file that cannot be deleted is skipped, so the remaining files are
                            // still removed.
                            Files.deleteIfExists(file)
                        } catch (_: Exception) {}
                    }
                }
                logger.info("BeldaTia cache cleared")
            } catch (e: Exception) {
                logger.warn("Failed to clear cache: ${e.message}")
            }
        }
    }
    
    /**
     * Generate a cache key from the URL.
     * Normalizes the URL to the raw format for consistent caching.
     */
    private fun getCacheKey(url: String): String {
        val rawUrl = convertToRawUrl(url)
        // Use MD5 hash to create a safe filename
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(rawUrl.toByteArray(Charsets.UTF_8))
        // The 16-byte MD5 digest becomes 32 lowercase hex characters. Java's Formatter maps
        // negative bytes to 0x80..0xff, so each byte yields exactly two digits.
        return digest.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * Try to get cached content for a paste URL.
     * Returns null if not cached or caching is disabled.
     */
    private fun getCachedContent(url: String): String? {
        if (!cachingEnabled) return null
        
        // Memory is checked first. A disk hit is copied into memory so later reads skip the file.
        val cacheKey = getCacheKey(url)
        
        // Check memory cache first
        contentCache[cacheKey]?.let { return it }
        
        // Check disk cache
        cacheDir?.let { dir ->
            val cacheFile = dir.resolve("$cacheKey.txt")
            if (Files.exists(cacheFile)) {
                try {
                    // Cached pastes never expire. Memory and disk entries are served until
                    // clearCache runs.
                    val content = Files.readString(cacheFile)
                    // Store in memory for faster access
                    contentCache[cacheKey] = content
                    return content
                } catch (e: Exception) {
                    logger.debug("Failed to read cache file: ${e.message}")
                }
            }
        }
        
        return null
    }
    
    /**
     * Cache content for a paste URL.
     */
    private fun cacheContent(url: String, content: String) {
        if (!cachingEnabled) return
        
        val cacheKey = getCacheKey(url)
        
        // Store in memory
        contentCache[cacheKey] = content
        
        // Store on disk
        cacheDir?.let { dir ->
            try {
                val cacheFile = dir.resolve("$cacheKey.txt")
                Files.writeString(cacheFile, content)
            } catch (e: Exception) {
                logger.debug("Failed to write cache file: ${e.message}")
            }
        }
    }
    
    // ==================== Main API Methods ====================

    /**
     * Fetches a BeldaTia from the given URL and parses it to Cobblemon Pokemon.
     *
     * @param url The BeldaTia URL to fetch
     * @return List of fully constructed Cobblemon Pokemon
     * @throws BeldaTiaException if fetching or parsing fails
     */
    @Throws(BeldaTiaException::class)
    fun fetchAndParse(url: String): List<Pokemon> {
        try {
            val content = fetchPasteContent(url)
            return parseShowdownFormat(content)
        } catch (e: Exception) {
            // Every failure, including a BeldaTiaException from fetching, is wrapped again, so
            // the message nests both texts. A paste that yields no Pokemon returns an empty list
            // rather than throwing.
            throw BeldaTiaException("Failed to fetch and parse BeldaTia: ${e.message}", e)
        }
    }

    /**
     * Asynchronously fetches and parses a BeldaTia.
     *
     * @param url The BeldaTia URL to fetch
     * @return CompletableFuture containing the list of Cobblemon Pokemon
     */
    fun fetchAndParseAsync(url: String): CompletableFuture<List<Pokemon>> {
        return CompletableFuture.supplyAsync {
            try {
                fetchAndParse(url)
            } catch (e: BeldaTiaException) {
                // The returned future completes exceptionally with a CompletionException that
                // wraps this RuntimeException, which in turn wraps the BeldaTiaException. The
                // task runs on the common ForkJoinPool.
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Fetches the raw paste content from pokepast.es.
     * Uses caching to avoid redundant network requests.
     * This is useful when you want to handle parsing yourself.
     *
     * @param urlString The BeldaTia URL to fetch
     * @return The raw paste content as a string
     * @throws BeldaTiaException if fetching fails
     */
    @Throws(BeldaTiaException::class)
    fun fetchPasteContent(urlString: String): String {
        // Check cache first
        getCachedContent(urlString)?.let { cached ->
            logger.debug("BeldaTia API: Using cached content for $urlString")
            return cached
        }
        
        val maxRedirects = 5
        var currentUrl = convertToRawUrl(urlString)
        var redirectCount = 0

        try {
            // This allows the first request plus up to 5 redirects, six requests in all. A sixth
            // redirect ends the loop and reaches the "Too many redirects" error.
            while (redirectCount <= maxRedirects) {
                logger.debug("BeldaTia API: Fetching from $currentUrl")

                if (!isValidBeldaTiaUrl(currentUrl)) {
                    throw BeldaTiaException("URL does not point to pokepast.es: $currentUrl")
                }

                val url = URL(currentUrl)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    // Redirects are followed by hand so that every hop passes the host check at
                    // the top of the loop before any connection is opened. Automatic following
                    // would skip that check.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; BeldaTiaAPI/1.0)")
                    connection.setRequestProperty("Accept", "text/plain, text/html, */*")
                    connection.connectTimeout = CONNECT_TIMEOUT
                    connection.readTimeout = READ_TIMEOUT

                    val responseCode = connection.responseCode

                    // Follow redirects manually; a redirect without a Location falls through to the error below
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                        responseCode == 307 || // HTTP_TEMP_REDIRECT
                        responseCode == 308    // HTTP_PERM_REDIRECT
                    ) {
                        val newUrl = connection.getHeaderField("Location")
                        if (!newUrl.isNullOrEmpty()) {
                            // A relative target is resolved against the current URL. It is not
                            // passed through convertToRawUrl.
                            currentUrl = URI(currentUrl).resolve(newUrl).toString()
                            redirectCount++
                            continue
                        }
                    }

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // Error messages report the URL the caller passed, not the redirect hop
                        // that failed.
                        throw BeldaTiaException("HTTP error $responseCode for URL: $urlString")
                    }

                    // Lines are rejoined with "\n", so CRLF endings become LF and any trailing
                    // newline is dropped.
                    val content = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        reader.lineSequence().joinToString("\n")
                    }
                    logger.debug("BeldaTia API: Fetched ${content.length} characters")
                    
                    // Cache the result
                    cacheContent(urlString, content)
                    
                    return content

                } finally {
                    connection.disconnect()
                }
            }

            throw BeldaTiaException("Too many redirects ($maxRedirects) for URL: $urlString")

        } catch (e: BeldaTiaException) {
            // Rethrown as is, so the generic catch below does not wrap a BeldaTiaException a
            // second time.
            throw e
        } catch (e: Exception) {
            throw BeldaTiaException("Failed to fetch paste: ${e.message}", e)
        }
    }

    /**
     * Upload a Showdown-format paste to pokepast.es and return the public URL.
     *
     * @param paste  The paste content (raw Showdown-format text).
     * @param title  Optional title to embed in the paste.
     * @param author Optional author to embed in the paste.
     * @return       The public pokepast.es URL for the new paste.
     * @throws BeldaTiaException if the upload fails or the response doesn't
     *         contain a usable paste URL.
     */
    @Throws(BeldaTiaException::class)
    fun createPaste(paste: String, title: String? = null, author: String? = null): String {
        fun appendField(form: StringBuilder, name: String, value: String?) {
            // Null or empty title and author are omitted entirely. An '&' is written only between
            // fields that are present.
            if (value.isNullOrEmpty()) return
            if (form.isNotEmpty()) form.append('&')
            form.append(URLEncoder.encode(name, "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(value, "UTF-8"))
        }

        // Whitespace-only content is rejected as well as empty content.
        if (paste.isBlank()) throw BeldaTiaException("Cannot create paste: content is empty")
        val body = buildString {
            appendField(this, "paste", paste)
            appendField(this, "title", title)
            appendField(this, "author", author)
        }.toByteArray(Charsets.UTF_8)

        val connection = URL("https://pokepast.es/create").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Success is signaled only by a 3xx whose Location names the new paste. Following it
            // would lose that URL, and a plain 200 is treated as an error.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            // This is the byte length of the UTF-8 body, which can exceed the character count for
            // non-ASCII text.
            connection.setRequestProperty("Content-Length", body.size.toString())
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; BeldaTiaAPI/1.0)")
            connection.setRequestProperty("Accept", "text/html, */*")
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            connection.outputStream.use { it.write(body) }

            val status = connection.responseCode
            val isRedirect = status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == HttpURLConnection.HTTP_MOVED_TEMP ||
                status == HttpURLConnection.HTTP_SEE_OTHER ||
                status == 307 || status == 308
            if (!isRedirect) {
                throw BeldaTiaException("pokepast.es returned HTTP $status when creating paste")
            }
            val location = connection.getHeaderField("Location")
                ?: throw BeldaTiaException("pokepast.es returned $status but no Location header")

            val full = when {
                location.startsWith("http://") || location.startsWith("https://") -> location
                location.startsWith("/") -> "https://pokepast.es$location"
                else -> "https://pokepast.es/$location"
            }
            // Force https.
            val httpsFull = if (full.startsWith("http://")) full.replaceFirst("http://", "https://") else full

            // Validate the returned URL points to pokepast.es so a malicious or
            // misconfigured server can't trick us into surfacing an arbitrary URL.
            if (!isValidBeldaTiaUrl(httpsFull)) {
                throw BeldaTiaException("pokepast.es redirected to unexpected host: $httpsFull")
            }
            logger.debug("BeldaTia API: Created paste at $httpsFull")
            return httpsFull
        } catch (e: BeldaTiaException) {
            throw e
        } catch (e: Exception) {
            throw BeldaTiaException("Failed to create paste: ${e.message}", e)
        } finally {
            // This runs on every path, including after the successful return.
            connection.disconnect()
        }
    }
    
    // ==================== Parsing Methods ====================
    
    /**
     * Parses Pokemon Showdown format text to Cobblemon Pokemon instances.
     * Uses BeldaTiaParser; entries that fail to convert are logged and skipped.
     *
     * @param showdownText The team in Pokemon Showdown format
     * @return List of fully constructed Cobblemon Pokemon
     */
    fun parseShowdownFormat(showdownText: String): List<Pokemon> {
        val showdownPokemon = BeldaTiaParser.parse(showdownText)
        val result = mutableListOf<Pokemon>()
        
        // Entries whose conversion returns null are dropped silently, and throwing ones are
        // logged. The result can therefore be shorter than the parsed list, or empty.
        for (sd in showdownPokemon) {
            try {
                val pokemon = sd.toCobblemonPokemon()
                if (pokemon != null) {
                    result.add(pokemon)
                }
            } catch (e: Exception) {
                logger.warn("Failed to convert Pokemon: ${sd.species} - ${e.message}")
            }
        }
        
        return result
    }

    /**
     * Parses Showdown format text to ShowdownPokemon (without Cobblemon conversion).
     * Useful if you want to inspect the parsed data before converting.
     *
     * @param showdownText The team in Pokemon Showdown format  
     * @return List of ShowdownPokemon
     */
    fun parseToShowdown(showdownText: String): List<ShowdownPokemon> {
        return BeldaTiaParser.parse(showdownText)
    }

    // ==================== Validation Methods ====================

    /**
     * Validates a BeldaTia URL format.
     * 
     * @param url The URL to validate
     * @return true if the URL appears to be a valid BeldaTia URL
     */
    fun isValidBeldaTiaUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        
        return try {
            val normalizedUrl = url.trim().let { trimmed ->
                if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                    "https://$trimmed"
                } else {
                    trimmed
                }
            }
            
            val uri = URI(normalizedUrl)
            val host = uri.host?.lowercase()
            
            host == "pokepast.es"
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Converts a BeldaTia URL to the raw text URL format.
     * 
     * @param url The BeldaTia URL in any valid format
     * @return The raw URL (always ends with /raw)
     */
    fun convertToRawUrl(url: String): String {
        // Only one pair of matching surrounding quotes is stripped. The host is not checked here.
        var cleanUrl = url.trim().let { trimmed ->
            if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) ||
                (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
                trimmed.substring(1, trimmed.length - 1)
            } else {
                trimmed
            }
        }
        
        // Ensure HTTPS (convert any HTTP to HTTPS)
        if (cleanUrl.startsWith("http://")) {
            cleanUrl = cleanUrl.replace("http://", "https://")
        }
        if (!cleanUrl.startsWith("https://")) {
            cleanUrl = "https://$cleanUrl"
        }
        
        // Remove trailing slash
        while (cleanUrl.endsWith("/")) {
            cleanUrl = cleanUrl.dropLast(1)
        }
        
        // Add /raw if not present
        if (!cleanUrl.endsWith("/raw")) {
            cleanUrl = "$cleanUrl/raw"
        }
        
        return cleanUrl
    }

    /**
     * Validates a BeldaTia URL and returns detailed validation info.
     *
     * @param url The BeldaTia URL to validate
     * @return ValidationResult with successful and failed Pokemon details
     */
    fun validateUrl(url: String): ValidationResult {
        val result = ValidationResult(url)
        
        try {
            val content = fetchPasteContent(url)
            val showdownPokemon = BeldaTiaParser.parse(content)
            // This counts parsed entries before conversion, so it equals successfulPokemon.size +
            // failedPokemon.size.
            result.rawPokemonCount = showdownPokemon.size
            
            for (sd in showdownPokemon) {
                val validation = PokemonValidation().apply {
                    showdownName = sd.species
                    nickname = sd.nickname
                }
                
                try {
                    val pokemon = sd.toCobblemonPokemon()
                    if (pokemon != null) {
                        validation.success = true
                        validation.cobblemonSpecies = pokemon.species.name
                        validation.movesLoaded = pokemon.moveSet.getMoves().size
                        validation.movesExpected = sd.moves.size
                        
                        // Check for failed moves
                        for (moveName in sd.moves) {
                            // For example, "U-turn" becomes "uturn" and "King's Shield" becomes
                            // "kingsshield" before the lookup.
                            val normalizedName = moveName.lowercase()
                                .replace(" ", "")
                                .replace("-", "")
                                .replace("'", "")
                            val template = Moves.getByName(normalizedName)
                            if (template == null) {
                                validation.missingMoves.add(moveName)
                            }
                        }
                        
                        // Check for missing item
                        if (!sd.item.isNullOrEmpty()) {
                            val heldItem = pokemon.heldItem()
                            if (heldItem.method_7960()) {
                                validation.missingItem = sd.item
                            }
                        }
                        
                        // Check for missing ability
                        if (!sd.ability.isNullOrEmpty()) {
                            // Only spaces and hyphens are removed here. Apostrophes are kept,
                            // unlike in the move lookup.
                            val abilityId = sd.ability!!.lowercase().replace(" ", "").replace("-", "")
                            val abilityTemplate = Abilities.get(abilityId)
                            if (abilityTemplate == null) {
                                validation.missingAbility = sd.ability
                            }
                        }
                        
                        // An entry with missing moves, item or ability still counts as successful.
                        // hasErrors reports those through their warnings.
                        result.successfulPokemon.add(validation)
                    } else {
                        validation.success = false
                        validation.errorReason = "Species not found in Cobblemon"
                        result.failedPokemon.add(validation)
                    }
                } catch (e: Exception) {
                    validation.success = false
                    validation.errorReason = e.message
                    result.failedPokemon.add(validation)
                }
            }
        } catch (e: Exception) {
            // validateUrl does not throw Exceptions. Fetch and parse failures are recorded here
            // instead.
            result.fetchError = e.message
        }
        
        return result
    }
}
