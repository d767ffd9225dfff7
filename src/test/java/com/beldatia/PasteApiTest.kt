/*
 * These tests call the paste API that other mods use, against pastes served by the test server's
 * local web host. Each call runs the full path: the URL is checked and converted to its raw form,
 * the paste is fetched from the cache or the web, then parsed, converted or validated. Caching and
 * the redirect rules are checked by serving or removing files and by adding handlers that answer
 * with redirects.
 */
package com.beldatia

import com.beldatia.api.BeldaTiaAPI
import com.beldatia.api.BeldaTiaAPI.BeldaTiaException
import com.beldatia.di.ServiceLocator
import com.sun.net.httpserver.HttpExchange
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PasteApiTest {
    init {
        TestServer.start()
    }

    /**
     * Returns the message of the BeldaTiaException thrown by the fetch.
     */
    private fun failure(url: String) = assertThrows<BeldaTiaException> { BeldaTiaAPI.fetchPasteContent(url) }.message

    @Test
    fun `other mods fetch, parse and validate pastes`() {
        // parseToShowdown returns the sets as parsed, while parseShowdownFormat converts them and
        // drops Missingno, which is not a species.
        TestServer.paste("api", "Garchomp @ Leftovers\nAbility: Rough Skin\n- Earthquake\n\nPikachu")
        assertEquals(listOf("Garchomp", "Pikachu"), ServiceLocator.api.fetchAndParse("pokepast.es/api").map { it.species.name })
        assertEquals(2, BeldaTiaAPI.fetchAndParseAsync("https://pokepast.es/api").get().size)
        assertEquals("Rough Skin", ServiceLocator.api.parseToShowdown("Garchomp\nAbility: Rough Skin").single().ability)
        assertEquals(listOf("Pikachu"), ServiceLocator.api.parseShowdownFormat("Pikachu\n\nMissingno").map { it.species.name })

        // Validation keeps going after problems: the unknown item, ability and move are listed on
        // a converted Pokémon, and Missingno is listed as a failure.
        TestServer.paste("check", "Garchomp @ Mystery Box\nAbility: Sand Veil\n- Earthquake\n- Splash\n\nMissingno")
        val report = BeldaTiaAPI.validateUrl("pokepast.es/check")
        assertEquals(2, report.rawPokemonCount)
        val chomp = report.successfulPokemon.single()
        assertEquals(listOf("Splash"), chomp.missingMoves)
        assertEquals(listOf("Mystery Box", "Sand Veil"), listOf(chomp.missingItem, chomp.missingAbility))
        assertEquals("Species not found in Cobblemon", report.failedPokemon.single().errorReason)
        assertTrue(report.hasErrors())
        // validateUrl reports a fetch failure in fetchError instead of throwing, whereas
        // fetchAndParse throws with a prefix on the message.
        assertEquals("HTTP error 404 for URL: pokepast.es/gone", BeldaTiaAPI.validateUrl("pokepast.es/gone").fetchError)
        assertEquals(
            "Failed to fetch and parse BeldaTia: HTTP error 404 for URL: pokepast.es/gone",
            assertThrows<BeldaTiaException> { BeldaTiaAPI.fetchAndParse("pokepast.es/gone") }.message,
        )
    }

    @Test
    fun `only pokepast es URLs are valid, and any form converts to the raw URL`() {
        // The host must be exactly pokepast.es, compared regardless of case after trimming, so a
        // host that only starts with it is rejected.
        assertTrue(ServiceLocator.api.isValidBeldaTiaUrl("pokepast.es/abc"))
        assertTrue(ServiceLocator.api.isValidBeldaTiaUrl("  https://PokePast.es/abc "))
        assertFalse(ServiceLocator.api.isValidBeldaTiaUrl("https://pokepast.es.example.com/abc"))
        assertFalse(ServiceLocator.api.isValidBeldaTiaUrl(""))
        // Quotes and trailing slashes are removed, http becomes https, and "/raw" is added only
        // once.
        assertEquals("https://pokepast.es/abc/raw", ServiceLocator.api.convertToRawUrl("\"http://pokepast.es/abc//\""))
        assertEquals("https://pokepast.es/abc/raw", ServiceLocator.api.convertToRawUrl("pokepast.es/abc/raw"))
    }

    @Test
    fun `pastes are cached in memory and on disk until the cache is cleared`() {
        val cache = Path.of("config/eclipse_playback/beldatia_cache")
        // The cache file is named by the MD5 hex of the raw URL with a .txt suffix.
        fun cached(rawUrl: String) =
            cache.resolve(MessageDigest.getInstance("MD5").digest(rawUrl.toByteArray()).joinToString("") { "%02x".format(it) } + ".txt")

        // A file already in the disk cache answers the fetch, even though the web host has no such
        // paste.
        Files.writeString(cached("https://pokepast.es/seeded/raw"), "Tauros")
        assertEquals("Tauros", BeldaTiaAPI.fetchPasteContent("pokepast.es/seeded"))

        // The first fetch caches the paste, so after the web copy is deleted the raw form of the
        // same URL is still answered.
        TestServer.paste("kept", "Pikachu")
        BeldaTiaAPI.fetchPasteContent("pokepast.es/kept")
        Files.delete(Path.of("web/pastes/kept.txt"))
        assertEquals("Pikachu", BeldaTiaAPI.fetchPasteContent("https://pokepast.es/kept/raw"))
        assertEquals("Pikachu", Files.readString(cached("https://pokepast.es/kept/raw")))

        // Clearing removes both the memory and the disk copy, so the next fetch reaches the web
        // and gets 404.
        ServiceLocator.api.clearCache()
        assertEquals("HTTP error 404 for URL: pokepast.es/kept", failure("pokepast.es/kept"))
    }

    @Test
    fun `redirects are followed within pokepast es only, at most five times`() {
        // HttpServer contexts match by path prefix, so each handler also answers the "/1/raw" path
        // that the fetch requests.
        fun redirect(path: String, to: String) = TestServer.web.server.createContext(path) { exchange: HttpExchange ->
            exchange.responseHeaders.add("Location", to)
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        redirect("/moved/", "https://pokepast.es/target/raw")
        redirect("/relative/", "/target/raw")
        redirect("/away/", "https://example.com/target")
        // This target falls under the /loop/ context again, so the redirects never end and the
        // fetch gives up after the limit of five.
        redirect("/loop/", "https://pokepast.es/loop/again")
        TestServer.paste("target", "Giratina")

        assertEquals("Giratina", BeldaTiaAPI.fetchPasteContent("pokepast.es/moved/1"))
        assertEquals("Giratina", BeldaTiaAPI.fetchPasteContent("pokepast.es/relative/1"))
        assertEquals("URL does not point to pokepast.es: https://example.com/target", failure("pokepast.es/away/1"))
        assertEquals("Too many redirects (5) for URL: pokepast.es/loop/1", failure("pokepast.es/loop/1"))
    }
}
