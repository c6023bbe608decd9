/*
 * Seeds each local store the erase should clear, then calls confirmAndErase as the danger-zone
 * dialog does, first with a wrong word and then with the right one. The account, a custom chat
 * folder, a keepsake, a verification preference and a viewed file are all in place before the
 * first call, so the wrong word can be shown to leave them alone. A second cache file shows the
 * erase is limited to the viewed-file folder.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: the emergency erase behind the typed word, as the danger-zone dialog runs it. */
@RunWith(AppRunner::class)
class LocalEraseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun typedEraseWipesTheAccountAndItsLocalStores() = runBlocking {
        TestAccounts.signUp(context)
        updateChatFolders(context) { it.add("f1", "Family", setOf("a")) }
        val entry = ChatEntry("keep-peer", false, "remember this", null, null, 1_000L)
        val kept = mutableStateOf<String?>(null)
        // Seeds the keepsake store, whose in-memory book and file on disk are both checked empty
        // after the erase.
        keepAndAnnounce(context, "keep-peer", null, "keep-peer", "Kim", entry, kept)
        context.getSharedPreferences("verification", Context.MODE_PRIVATE).edit().putBoolean("x", true).commit()
        val viewed = File(context.cacheDir, "file-view/a.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        // A cache file outside file-view; it must survive, so the erase clears only the
        // viewed-file folder and not the whole cache.
        val other = File(context.cacheDir, "thumbs/b.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val busy = mutableStateOf(true)
        val asking = mutableStateOf(true)

        // The wrong word (case counts) erases nothing but still closes the dialog.
        confirmAndErase("erase", context, false, busy, asking)
        assertFalse(busy.value || asking.value)
        assertNotNull(SignalMessaging.myAccountId())

        // Surrounding spaces are accepted while lowercase was refused, so the word is compared
        // after trimming and with case kept.
        confirmAndErase(" ERASE ", context, false, busy, asking)
        assertNull(SignalMessaging.myAccountId())
        assertEquals(SignalState.NeedsSetup, SignalMessaging.state.value)
        assertTrue(ChatExtrasStore.folders.value.custom.isEmpty())
        assertFalse(File(context.noBackupFilesDir, "chat-folders.enc").exists())
        assertTrue(KeepsakeStore.book.value.isEmpty())
        assertFalse(File(context.noBackupFilesDir, "keepsakes_v1.bin").exists())
        assertFalse(context.getSharedPreferences("verification", Context.MODE_PRIVATE).contains("x"))
        assertFalse(viewed.exists())
        assertTrue(other.exists())
    }
}
