/*
 * Round-trips a chat backup through a content URI. A peer's message is synced in and a fresh key
 * is made. The save action then writes the encrypted file into an in-memory stream that
 * Robolectric's content resolver serves for that URI. The written bytes go to restoreBackup twice:
 * first with an unrelated key, which must fail and leave the count null, then with a copy of the
 * saving key, which must succeed.
 */
package com.renvotro.midnightmessenger.signal

import android.net.Uri
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Chat backup to a chosen file and back: the file opens only with its code. */
@RunWith(AppRunner::class)
class SaveBackupActionTest {
    @Test
    fun backupFileRestoresWithItsCodeOnly() = runBlocking {
        val me = signUp()
        Peer().say(me, "keep this")
        // Pulls the peer's message in so the backup has something to hold.
        SignalMessaging.sync(ctx)
        val key = ChatBackup.newKey()
        // The file the system's "save as" picker hands back.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/chats.backup")
        val written = java.io.ByteArrayOutputStream()
        // Registers the buffer as what the resolver opens for this URI, so the action's write
        // lands in memory where the test can read it.
        org.robolectric.Shadows.shadowOf(ctx.contentResolver).registerOutputStream(uri, written)
        val step = mutableStateOf(CreateStep.Saving)
        val error = mutableStateOf<String?>(null)
        var saved = false
        // The trailing () runs the built action. The checks right after rely on it finishing
        // within this call.
        SaveBackupAction(ctx, 1, { saved = true }, error, step, key, uri, mutableStateOf(0), mutableStateOf(true))()
        assertNull(error.value)
        assertTrue(saved && step.value == CreateStep.Done && written.size() > 0)
        val restored = mutableStateOf<Int?>(null)
        restoreBackup(ChatBackup.newKey(), ctx, mutableStateOf(written.toByteArray()), error, mutableStateOf(true), restored)
        assertNotNull(error.value)
        assertNull(restored.value)
        error.value = null
        // A copy of the key is passed, which shows the match rests on the key's bytes and not on
        // the same array.
        restoreBackup(key.copyOf(), ctx, mutableStateOf(written.toByteArray()), error, mutableStateOf(true), restored)
        assertNull(error.value)
        assertNotNull(restored.value)
    }
}
