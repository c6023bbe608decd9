package com.renvotro.midnightmessenger.media

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/**
 * The phone's microphone (tests): Robolectric's MediaRecorder records nothing; here, once a
 * recording starts, sound lands in the file the recorder was given, as on a phone.
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(4096) { it.toByte() })
    }
}
