package com.renvotro.midnightmessenger.media

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** A voice message recorded, reviewed and added to a chat's draft, as the voice-note dialog drives it. */
@RunWith(AppRunner::class)
class VoiceNoteSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun captures() = app.noBackupFilesDir.listFiles { f -> f.name.startsWith("voice-capture-") }.orEmpty()

    /** Runs the main thread until the session reaches [phase] (staging and saving run on IO). */
    private fun VoiceNoteSession.await(phase: VoicePhase): VoicePhase {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (state.value.phase == phase) return phase
            Thread.sleep(20)
        }
        return state.value.phase
    }

    @Test
    fun aRecordedTakeIsAddedToTheDraftAsAnAudioAttachment() {
        val session = VoiceNoteSession(app, "conv-1", null, null)
        session.setForeground(true)
        session.record()
        assertEquals(VoicePhase.RECORDING, session.state.value.phase)
        // The microphone fills the capture file for two seconds.
        val capture = VoiceNoteSession::class.java.getDeclaredField("captureFile").apply { isAccessible = true }.get(session) as File
        capture.writeBytes(ByteArray(4096) { it.toByte() })
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        session.stopRecording()
        assertEquals(VoicePhase.READY, session.await(VoicePhase.READY))
        assertEquals(2000L, session.state.value.durationMillis)
        // The plain capture is gone once the take is sealed in staging.
        assertTrue(captures().isEmpty())

        session.addToDraft()
        assertEquals(VoicePhase.SAVED, session.await(VoicePhase.SAVED))
        session.close()
        val repository = MmsTransactionRepository(EncryptedInboxDatabase.get(app).inboxDao(), AndroidInboxCipher(), app)
        val attachment = runBlocking { repository.observeAttachments("conv-1").first() }.single()
        assertEquals("audio/mp4", attachment.mimeType)
        assertEquals(2000L, attachment.durationMillis)
    }
}
