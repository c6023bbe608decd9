/*
 * Builds the hold-to-record voice control for the composer: a Box stacks a VoiceBar, which gets
 * the recording, preview and playback-speed actions as lambdas, under a LockHint pill. The
 * horizontal drag offset goes to the bar. The vertical offset is turned into a lock progress by
 * VoiceRecordGesture.lockProgress and drives the pill. Speed changes are saved for later sessions
 * and also applied to the live player.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import java.io.File

@Composable
internal fun VoiceButton(
    draft: DraftAttachment.Voice?,
    playback: PlaybackState?,
    recorder: SignalVoiceRecorder,
    player: SignalVoicePlayer,
    sidebar: Boolean,
    mirrored: Boolean,
    enabled: Boolean,
    append: Boolean,
    full: Boolean,
    maxBytes: Long,
    permissionText: String,
    haptics: Boolean,
    togglePlayback: (String, DraftAttachment.Voice?, File) -> Unit,
    attach: (File, Boolean, Boolean, () -> Unit) -> Unit,
    set: (DraftAttachment?) -> Unit,
    onError: (String) -> Unit,
    recordingMirrored: Boolean,
    sendRef: Ref<((SignalVoiceRecord) -> Unit) -> Unit>?,
) {
    // Box draws children in order, so the LockHint drawn second sits above the VoiceBar wherever
    // they overlap.
    Box {
        VoiceBar(
            phase,
            elapsed,
            levels,
            playing,
            offset.x,
            reduced,
            with(density) { barWidthPx.toDp() },
            position,
            speed,
            { discardWithUndo() },
            { stopToPreview() },
            { togglePreview() },
            { seekPreview(it) },
            {
                // The next speed is computed first and then saved through the context. It is
                // handed to the player so a preview that is already playing changes pace at once.
                // Only then does the selection haptic fire.
                speed = VoicePlayback.next(speed)
                VoicePlayback.saveSpeed(context, speed)
                player.setSpeed(speed)
                haptic(AppHaptic.SELECT)
            },
            { rerecord() },
            // send-later is only offered when a callback for it was given
            if (onSendLater != null) { { sendLater() } } else null,
        )
        LockHint(VoiceRecordGesture.lockProgress(offset.y), reduced)
    }
}
