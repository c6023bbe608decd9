package com.renvotro.midnightmessenger.calling

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Picture-in-picture state for the call screen, kept apart from everything
 * that draws.
 */
object CallPip {

    /**
     * The PiP `RemoteAction` intents, by action string only so that they can
     * be matched without importing anything that draws.
     */
    const val ACTION: String = "app.carriermsg.call.PIP"
    /**
     * The extra key on ACTION intents. MUTE and END are its values.
     */
    const val EXTRA: String = "what"
    const val MUTE: String = "mute"
    const val END: String = "end"

    /** The PiP window's aspect ratio, portrait. */
    const val ASPECT_WIDTH: Int = 9
    const val ASPECT_HEIGHT: Int = 16

    /** Which video to show in PiP. */
    enum class Show { THEIRS, MINE, NOTHING }

    fun show(remote: Boolean, local: Boolean): Show = when {
        // Their video wins when both are present. Mine shows only without theirs, and with
        // neither, PiP shows no video.
        remote -> Show.THEIRS
        local  -> Show.MINE
        else   -> Show.NOTHING
    }

    private val mutableInPip = MutableStateFlow(false)
    val inPip: StateFlow<Boolean> = mutableInPip

    /** Whether the call should offer to enter PiP. */
    fun wants(connected: Boolean, video: Boolean, anyVideoTrack: Boolean, ended: Boolean) =
        connected && video && anyVideoTrack && !ended

    /**
     * Setting the same value again does not emit, because a StateFlow skips equal values.
     */
    fun setInPip(on: Boolean) { mutableInPip.value = on }

    /** Whether the camera has to be restarted when the screen comes back. */
    fun restartsCamera(
        hiddenWithoutPip: Boolean,
        live: Boolean,
        video: Boolean,
        cameraOn: Boolean,
        direct: Boolean,
    ): Boolean =
        hiddenWithoutPip && live && video && cameraOn && !direct
}
