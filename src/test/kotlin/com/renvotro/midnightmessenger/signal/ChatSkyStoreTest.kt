package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: chat extras — a chat's own sky or one sky for every chat (the skies dialog), and the first-use hints. */
@RunWith(AppRunner::class)
class ChatSkyStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun skyChosenForOneChatOrEveryChatIsStored() = runBlocking {
        var closed = 0
        val failed = mutableStateOf(false)
        applyChatSkyChoice(context, { closed++ }, "chat-a", SkyChoice(ChatSky.AURORA), mutableStateOf(false), failed)
        assertEquals(ChatSky.AURORA, ChatSkyStore.book.value.forChat("chat-a").sky)
        assertTrue(File(context.noBackupFilesDir, "chat_skies_v1.bin").exists())
        // "Every chat" sets the shared sky and drops this chat's own.
        applyChatSkyChoice(context, { closed++ }, "chat-a", SkyChoice(ChatSky.STARS), mutableStateOf(true), failed)
        assertFalse(ChatSkyStore.book.value.hasOwn("chat-a"))
        assertEquals(ChatSky.STARS, ChatSkyStore.book.value.forChat("chat-b").sky)
        // A malformed chat id is refused and the dialog stays open.
        applyChatSkyChoice(context, { closed++ }, " ", SkyChoice(ChatSky.MOON), mutableStateOf(false), failed)
        assertTrue(failed.value)
        assertEquals(2, closed)

        // The first hints come in order and, once used, stay dismissed.
        FirstHints.active = FirstHint.LONG_PRESS
        FirstHints.used(context, FirstHint.LONG_PRESS)
        assertNull(FirstHints.active)
        assertEquals(FirstHint.SWIPE_REPLY, FirstHintRules.next(FirstHints.seen(context), hasMessage = true, micShowing = true))
        assertEquals(setOf("long_press"), context.getSharedPreferences("first_hints_v1", Context.MODE_PRIVATE).getStringSet("seen", null))
    }
}
