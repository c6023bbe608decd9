/*
 * Installs a German-to-English pack into a ModelStore by hand, builds an OnDeviceTranslator whose
 * engine factory returns an in-memory engine, and asks ChatTranslator for a bubble's translation.
 * The test calls need for a language and then polls translation, which stays null until a result
 * is there. A request for Japanese, which the catalog has no direction for, stays null.
 */
package com.renvotro.midnightmessenger.translate

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.security.MessageDigest

/** A received bubble translated on the phone, as the chat screen asks its ChatTranslator, once the pack is installed. */
@RunWith(AppRunner::class)
class ChatTranslatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aGermanBubbleIsTranslatedIntoTheReadersLanguage() {
        // Every file declares size 1 and the SHA-256 of "x", matching the one-byte "x" written
        // into each file below.
        val sha = MessageDigest.getInstance("SHA-256").digest("x".toByteArray()).joinToString("") { "%02x".format(it) }
        val catalog = ModelCatalog.parse(
            """{"format":1,"directions":[{"from":"de","to":"en","version":"1","files":[""" +
                listOf("model", "lex", "vocab").joinToString(",") {
                    """{"type":"$it","name":"$it.bin","url":"https://${ModelCatalog.HOST}/m/$it.bin","size":1,"sha256":"$sha"}"""
                } + "]}]}",
        )!!
        val store = ModelStore(app.cacheDir.resolve("packs"))
        val direction = catalog.direction("de", "en")!!
        // Each file is written at the path the store gives for it, and only after all three is
        // finish called on the direction.
        direction.files.forEach { store.path(direction, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        store.finish(direction)
        // The engine behind the loader seam: each line comes back marked as translated.
        val engine = object : DirectionEngine {
            override fun translate(texts: List<String>) = texts.map { "[en] $it" }
            override fun close() = Unit
        }
        // Unconfined runs launched work on the calling thread until its first suspension; the
        // polling below covers work that resumes elsewhere.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The factory ignores both arguments and returns the same engine for any request.
        val translator = ChatTranslator(OnDeviceTranslator(catalog, store, { _, _ -> engine }), scope)
        val bubble = ChatEntry("peer", outgoing = false, text = "Ich bin morgen nicht da, danke", imageJpeg = null, caption = null, at = 42L)
        translator.need(bubble, "en")
        // Up to 100 waits of 20 ms, about two seconds, stopping early once a translation appears.
        repeat(100) { if (translator.translation(bubble, "en") == null) Thread.sleep(20) }
        assertEquals("[en] Ich bin morgen nicht da, danke", translator.translation(bubble, "en"))
        // No route to the reader's language: nothing is asked of the engine.
        translator.need(bubble, "ja")
        assertNull(translator.translation(bubble, "ja"))
        // Cancelling the scope stops any work the translator launched from outliving the test.
        scope.cancel()
    }
}
