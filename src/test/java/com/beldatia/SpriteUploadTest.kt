/*
 * Checks the custom sprite scan: the first scan after start uploads the valid files and logs the
 * skipped ones, and a later manual scan sends only sprites whose content changed. The first check
 * waits on the log because that scan finishes at no fixed moment, and shutdown is called before
 * the final checks.
 */
package com.beldatia

import com.beldatia.di.ServiceLocator
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpriteUploadTest {
    @Test
    fun `new and changed sprites are uploaded once, bad names and files over 50 KB are skipped`() {
        val sprites = Path.of("config/eclipse_playback/sprites")
        val received = Path.of("web/sprites")
        val front = Random.nextBytes(100)
        TestServer.start {
            Files.createDirectories(sprites)
            Files.write(sprites.resolve("exogon-front.png"), front)
            // Exactly 50 KB passes the size check, and the mixed-case name arrives lowercased as
            // exogon-back.png.
            Files.write(sprites.resolve("Exogon-Back.PNG"), Random.nextBytes(50 * 1024))
            Files.write(sprites.resolve("exogon.png"), Random.nextBytes(100))
            // This file is one byte over the limit, so it is skipped.
            Files.write(sprites.resolve("huge-front.png"), Random.nextBytes(50 * 1024 + 1))
        }
        TestServer.await("the first scan") { "Uploaded 2 custom sprite(s)" in TestServer.log }
        assertTrue(Files.exists(received.resolve("exogon-back.png")))
        assertArrayEquals(front, Files.readAllBytes(received.resolve("exogon-front.png")))
        assertTrue("Skipping sprite with invalid name format: exogon.png" in TestServer.log)
        assertTrue("Skipping sprite huge-front.png: file too large" in TestServer.log)

        Files.delete(received.resolve("exogon-front.png"))
        Files.delete(received.resolve("exogon-back.png"))
        // Only this file changes (it is now 10 bytes), so the rescan must send it again but not
        // the unchanged front sprite deleted above.
        Files.write(sprites.resolve("Exogon-Back.PNG"), Random.nextBytes(10))
        ServiceLocator.spriteUploadService.uploadNewSprites()
        ServiceLocator.spriteUploadService.shutdown()
        assertFalse(Files.exists(received.resolve("exogon-front.png")))
        assertTrue(Files.exists(received.resolve("exogon-back.png")))
        assertFalse(Files.exists(received.resolve("huge-front.png")))
    }
}
