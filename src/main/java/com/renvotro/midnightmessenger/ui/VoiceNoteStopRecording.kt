/*
 * Wraps a VoiceNoteSession as a zero-argument callable; each invoke forwards to that session's
 * stopRecording.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.media.VoiceNoteSession
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VoiceNoteStopRecording(session: VoiceNoteSession) :
    FunctionReferenceImpl(0, session, VoiceNoteSession::class.java, "stopRecording", "stopRecording()V", 0),
    Function0<Any?> {
    /**
     * The receiver is the session given to the constructor, so the cast holds.
     */
    override fun invoke() {
        (receiver as VoiceNoteSession).stopRecording()
    }
}
