/*
 * Wraps a VoiceNoteSession as a one-argument callable; each invoke passes its Long straight to
 * that session's seekTo.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.media.VoiceNoteSession
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class VoiceNoteSeek(session: VoiceNoteSession) :
    FunctionReferenceImpl(1, session, VoiceNoteSession::class.java, "seekTo", "seekTo(J)V", 0),
    Function1<Long, Any?> {
    /**
     * p1 is forwarded unchanged, with no range check at this point.
     */
    override fun invoke(p1: Long) {
        (receiver as VoiceNoteSession).seekTo(p1)
    }
}
