package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/**
 * Job: emoji search in the reaction picker, over the app's emoji-names asset. The asset is read
 * from src/main/assets: the build's resource package carries no assets yet, so EmojiSearch.load
 * finds none under Robolectric.
 */
class EmojiSearchTest {
    @Test
    fun namesFindTheirEmojiInTheUsersLanguage() {
        val table = EmojiSearch.parse(File(AppHost.root, "src/main/assets/" + EmojiSearch.ASSET).readText())
        val offered = listOf("😂", "😀", "❤️")
        assertEquals(listOf("😀"), table.search("smile", offered, "en"))
        assertEquals(listOf("❤️"), table.search("amour", offered, "fr-CA"))
        // A typed emoji finds itself; an empty query offers the keyboard as it is.
        assertEquals(listOf("😂"), table.search("😂", offered, "en"))
        assertEquals(offered, table.search(" ", offered, "en"))
        assertTrue(table.search("zzzz", offered, "en").isEmpty())
    }
}
