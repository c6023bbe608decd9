package com.renvotro.midnightmessenger.translate

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayInputStream
import java.security.MessageDigest

/** Language packs downloaded into the translator's store, checked, and deleted, as the packs dialog does it. */
@RunWith(AppRunner::class)
class TranslationPacksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val files = mapOf("model" to "model-bytes", "lex" to "lex-bytes", "vocab" to "vocab-bytes")
    private fun url(type: String) = "https://${ModelCatalog.HOST}/main-workspace/translations-models/$type.deen.bin"
    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The catalog's German pack, one direction of three small files. */
    private val catalog = ModelCatalog.parse(
        """{"format":1,"directions":[{"from":"de","to":"en","version":"1","files":[""" +
            files.entries.joinToString(",") { (type, body) ->
                """{"type":"$type","name":"$type.deen.bin","url":"${url(type)}","size":${body.length},"sha256":"${sha(body)}"}"""
            } + "]}]}",
    )!!
    private val pack = catalog.pack("de")!!

    /** The pinned host, served from memory; [body] overrides what one url answers. */
    private fun fetcher(body: (String) -> String = { u -> files.getValue(files.keys.first { url(it) == u }) }) =
        object : ModelFetcher {
            val offsets = mutableListOf<Long>()
            override fun open(url: String, offset: Long): FetchResponse {
                offsets += offset
                val bytes = body(url).toByteArray()
                return if (offset > 0) FetchResponse(206, ByteArrayInputStream(bytes, offset.toInt(), bytes.size), bytes.size - offset)
                else FetchResponse(200, ByteArrayInputStream(bytes), bytes.size.toLong())
            }
        }

    @Test
    fun aPackIsDownloadedInstalledAndDeleted() = runBlocking {
        // The store the translator keeps its packs in.
        val store = ModelStore(app)
        var progress = 0L to 0L
        assertEquals(DownloadResult.Done, ModelDownloader(store, fetcher()).download(pack.directions) { done, total -> progress = done to total })
        assertEquals(pack.bytes to pack.bytes, progress)
        assertTrue(store.isInstalled(pack))
        // "Remove all packs" empties the store.
        TranslationPacks.deleteAll(app)
        repeat(100) { if (store.isInstalled(pack)) Thread.sleep(20) }
        assertFalse(store.isInstalled(pack))
    }

    @Test
    fun onlyBytesMatchingTheCatalogAreInstalled() = runBlocking {
        val store = ModelStore(app.cacheDir.resolve("packs"))
        val direction = pack.directions.single()
        // wrong bytes of the right size
        assertEquals(DownloadResult.ChecksumMismatch, ModelDownloader(store, fetcher { "model-bytez" }).download(pack.directions))
        // more bytes than the catalog declares: dropped as they arrive
        assertEquals(DownloadResult.Failed, ModelDownloader(store, fetcher { "model-bytes and more" }).download(pack.directions))
        assertFalse(store.partFile(direction, direction.file("model")!!).exists())
        // an interrupted download resumes from its part file
        store.partFile(direction, direction.file("model")!!).apply { parentFile!!.mkdirs(); writeText("model-") }
        val resuming = fetcher()
        assertEquals(DownloadResult.Done, ModelDownloader(store, resuming).download(pack.directions))
        assertEquals(6L, resuming.offsets.first())
        assertTrue(store.isInstalled(direction))
    }
}
