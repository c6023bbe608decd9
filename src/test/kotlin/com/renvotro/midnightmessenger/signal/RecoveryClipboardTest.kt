/*
 * Signs up, makes a recovery code and runs the clipboard helper twice against Robolectric's
 * clipboard and main looper. The first copy is checked for its text and sensitive flag, and then
 * the looper is advanced past a minute so the delayed clear runs. The second copy is replaced by
 * another clip before the same wait, so the clear must leave that clip alone.
 */
package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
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

/** The recovery code is made, copied as sensitive, and wiped from the clipboard a minute later unless replaced. */
@RunWith(AppRunner::class)
class RecoveryClipboardTest {
    @Test
    fun copiedCodeIsSensitiveAndClearedOnlyIfStillThere() = runBlocking {
        signUp()
        val code = SignalMessaging.createRecoveryCode(ctx)!!
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)!!
        RecoveryClipboard.copy(ctx, code)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(clipboard.primaryClip!!.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // Moves the main looper's clock 61 seconds ahead so a callback posted with a one-minute
        // delay runs. Without this, nothing queued would fire in the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Passes if the clipboard is empty or holds other text; it fails only if the code is still
        // there.
        assertFalse(clipboard.hasPrimaryClip() && clipboard.primaryClip?.getItemAt(0)?.text == code)
        RecoveryClipboard.copy(ctx, code)
        // Replaces the clip before the delay ends, so the pending clear finds other text and has
        // to skip it.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "groceries"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("groceries", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
