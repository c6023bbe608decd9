/*
 * Draws the current call in the picture-in-picture window. It collects SignalCalls' state and,
 * once a call exists, lets CallPip.show choose between the other side's video, our own, or the
 * caller's avatar and name. A status strip is laid over the bottom edge with the running call
 * time, or the ended, reconnecting or connecting text, and a muted note. With no call, only the
 * background is drawn.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CALL_INK
import com.renvotro.midnightmessenger.calling.CALL_MUTED
import com.renvotro.midnightmessenger.calling.CallPip
import com.renvotro.midnightmessenger.calling.CallSecurity
import com.renvotro.midnightmessenger.calling.CallStageText
import com.renvotro.midnightmessenger.calling.callBackground
import com.renvotro.midnightmessenger.calling.rememberCallSeconds
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.PersonAvatar

/**
 * The call in the picture-in-picture window: their video when it comes, else ours, else who is on
 * the line with the call time. Mute and hang-up are the window's own actions (CallPipActionReceiver).
 */
@Composable
fun CallPipWindow() {
    val call by SignalCalls.state.collectAsState()
    // A local copy of the delegated state lets the null check below smart-cast it.
    val s = call
    Box(
        Modifier.fillMaxSize().background(callBackground(CallSecurity.PRIVATE)),
        contentAlignment = Alignment.Center,
    ) {
        if (s == null) return@Box
        // The main remote video comes first, and then the first of the other remote videos.
        val theirs = s.remoteVideo ?: s.remoteVideos.firstOrNull()
        // Our own video counts only while the camera is on.
        val mine = s.localVideo?.takeIf { s.cameraOn }
        // Each side counts as present when it has either a call video or a direct stream.
        when (CallPip.show(theirs != null || s.directRemote != null, mine != null || s.directLocal != null)) {
            CallPip.Show.THEIRS -> when {
                // Call video takes precedence over the direct stream for the same side.
                theirs != null -> CallVideo(theirs, mirror = false, modifier = Modifier.fillMaxSize())
                s.directRemote != null -> DirectVideo(s.directRemote, mirror = false, modifier = Modifier.fillMaxSize())
            }
            CallPip.Show.MINE -> when {
                // Our own picture is mirrored when the front camera is in use.
                mine != null -> CallVideo(mine, mirror = s.frontCamera, modifier = Modifier.fillMaxSize())
                s.directLocal != null -> DirectVideo(s.directLocal, mirror = s.frontCamera, modifier = Modifier.fillMaxSize())
            }
            CallPip.Show.NOTHING -> {
                // Neither side has video, so the avatar and name fill the window.
                val who = rememberCallWho(s)
                Column(
                    Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    PersonAvatar(who.name, who.key, who.photo, 56)
                    Text(who.name, color = CALL_INK, fontSize = AppType.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The call time, or why it isn't running, along the bottom.
        val seconds = rememberCallSeconds(s.startedAt.takeIf { s.phase == CallPhase.IN_CALL && !s.reconnecting })
        // The order matters: ended comes before reconnecting, and reconnecting before the timer,
        // and connecting is shown when none of these apply.
        val line = when {
            s.phase == CallPhase.ENDED -> stringResource(R.string.call_phase_ended)
            s.reconnecting -> stringResource(R.string.call_status_reconnecting)
            seconds != null -> CallStageText.duration(seconds)
            else -> stringResource(R.string.call_phase_connecting)
        }
        // Monospace digits keep the time the same width as it ticks; the translucent black strip
        // keeps the text readable over video.
        Text(
            line + if (s.muted) " · " + stringResource(R.string.calls_muted) else "",
            color = if (s.muted) CALL_MUTED else CALL_INK,
            fontSize = AppType.labelMedium,
            fontFamily = if (seconds != null) FontFamily.Monospace else null,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
