/*
 * Compose controls for a shared-video session: a count chip, a strip of watcher initials with the
 * latest call reaction, the line naming who drives, playback buttons, banners and the session
 * sheet. Each composable reads the WatchSession it is handed, or collects WatchTogether's ui,
 * playback and peerCantWatch flows, so it redraws whenever those change. Every tap goes straight
 * to a WatchTogether call, and the only state kept here is the last reaction the strip shows.
 * Watchers are always listed in join order, limited to those in the session's watching set.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.WatchSession
import com.renvotro.midnightmessenger.ui.AppType

// The watch-together controls around the shared video: who watches, who drives, and the notes.

/** Closes the shared video for this phone. */
@Composable
internal fun WatchCloseButton() {
    // Closes at once, with no confirmation. The icon is tinted white like the other controls in
    // this file.
    IconButton(onClick = { WatchTogether.close() }) {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close), tint = Color.White)
    }
}

/** "Watching together · N": how many watch right now; tapping opens the session sheet. */
@Composable
internal fun WatchIndicator(session: WatchSession, onClick: () -> Unit) {
    // The Surface takes onClick, so the whole chip is the tap target. The number comes from
    // session.watching.size, so people who joined and left are not counted.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.16f),
        modifier = Modifier.padding(4.dp),
    ) {
        Text(
            stringResource(R.string.sigb_watch_together_count, session.watching.size),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * The faces of everyone watching, with the last call reaction floating by; hidden while the
 * viewer chose to hide faces.
 */
@Composable
internal fun WatchFacesStrip(session: WatchSession) {
    // collectAsState recomposes the strip whenever WatchTogether.ui emits. The early return when
    // faces are hidden comes before the LaunchedEffect, so no reactions are collected while the
    // strip is hidden.
    val ui = WatchTogether.ui.collectAsState().value
    if (ui.facesHidden) return
    // Kept with remember so the last reaction survives recomposition. It starts null, so no emoji
    // shows until the first reaction arrives.
    val reaction = remember { mutableStateOf<CallReactionEvent?>(null) }
    // Keyed on Unit, so there is one collector for as long as the strip stays in composition. It
    // is cancelled when the strip leaves composition, including when faces become hidden and this
    // call is skipped. The collector is handed the state holder above.
    LaunchedEffect(Unit) { SignalCalls.reactions.collect(WatchFacesReactionCollector(reaction)) }
    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Filtering joinOrder by watching keeps join order and drops anyone who left. For example,
        // joinOrder [a, b, c] with watching {c, a} draws a then c.
        session.joinOrder.filter { it in session.watching }.forEach { who ->
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the name, upper-cased. A blank name draws an empty
                // circle.
                Text(watcherName(session, who).take(1).uppercase(), color = Color.White, fontSize = 12.sp)
            }
        }
        // The reaction emoji sits after the faces in the same row and is replaced by each new
        // reaction.
        reaction.value?.let { Text(it.emoji, fontSize = 20.sp) }
    }
}

/** Who drives the player and whether others may take over. */
@Composable
internal fun WatchHostControlsLine(session: WatchSession) {
    // Null when nobody controls the player. Otherwise the controller's id is turned into a name,
    // with this phone's own profile name used for itself.
    val controller = session.controller?.let { watcherName(session, it) }
    Text(
        when {
            // The order matters: "nobody" is checked first, then a locked session, and only then
            // the open wording.
            controller == null -> stringResource(R.string.sigb_watch_nobody_controls)
            session.locked -> stringResource(R.string.sigb_watch_controls_locked, controller)
            else -> stringResource(R.string.sigb_watch_controls_open, controller)
        },
        color = Color(0xFFB8B2A7),
        fontSize = AppType.labelMedium,
    )
}

/** Play/pause and ±10 s for whoever may drive the shared player; a locked tap asks for control. */
@Composable
internal fun WatchPlaybackControls(session: WatchSession?) {
    // Playback position, duration and the playing flag come from WatchTogether and drive both the
    // play/pause icon and the clock.
    val playback = WatchTogether.playback.collectAsState().value
    // With no session (solo playback) the controls always act. Inside a session,
    // WatchTogether.mayUseControls decides.
    val may = session == null || WatchTogether.mayUseControls()
    // Every button goes through act, so the permission check and the locked-tap fallback live in
    // one place.
    fun act(run: () -> Unit) = if (may) run() else WatchTogether.lockedTap()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // -10_000 ms seeks ten seconds back; the forward button below passes +10_000.
        IconButton(onClick = { act { WatchTogether.seekBy(-10_000L) } }) {
            Icon(Icons.Filled.FastRewind, contentDescription = null, tint = Color.White)
        }
        IconButton(onClick = { act { WatchTogether.playPause() } }) {
            // The icon shows the action a tap would take: Pause while playing, PlayArrow while
            // paused.
            Icon(if (playback.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White)
        }
        IconButton(onClick = { act { WatchTogether.seekBy(10_000L) } }) {
            Icon(Icons.Filled.FastForward, contentDescription = null, tint = Color.White)
        }
        // Position and duration are both formatted by watchClock. For example, 75_000 and 600_000
        // ms give "1:15 / 10:00".
        Text(
            "${watchClock(playback.positionMs)} / ${watchClock(playback.durationMs)}",
            color = Color.White,
            fontSize = AppType.labelMedium,
        )
    }
}

/**
 * The session's banners where the watch surface is mounted ([place]): an invitation to join, a
 * request for control, who paused, a peer who can't watch, and the passing notes.
 */
@Composable
internal fun WatchTogetherBanners(place: WatchPlace, modifier: Modifier = Modifier) {
    // Banners stack top to bottom in a fixed order: invite, ask for control, paused-by,
    // can't-watch, then the note.
    val ui = WatchTogether.ui.collectAsState().value
    // Who can't watch is a separate flow from ui, so that banner updates on its own.
    val cantWatch = WatchTogether.peerCantWatch.collectAsState().value
    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The invite shows only while bannerUntil is in the future. The clock is read during
        // composition, so the banner goes away at the next recomposition after that time, not at
        // the exact moment. The title falls back to the link when there is none.
        ui.invite?.takeIf { it.bannerUntil > System.currentTimeMillis() }?.let { invite ->
            WatchBanner(stringResource(R.string.sigb_watch_invite, SignalMessaging.displayNameOf(invite.from), invite.title ?: invite.link)) {
                TextButton(onClick = { WatchTogether.join() }) { Text(stringResource(R.string.watch_play)) }
                TextButton(onClick = { WatchTogether.notNow() }) { Text(stringResource(R.string.action_not_now)) }
            }
        }
        // A request for control from another watcher. Accept and Decline both answer through
        // WatchTogether.answerAsk with true or false.
        ui.askFrom?.let { who ->
            WatchBanner(stringResource(R.string.sigb_watch_asks, SignalMessaging.displayNameOf(who))) {
                TextButton(onClick = { WatchTogether.answerAsk(true) }) { Text(stringResource(R.string.action_accept)) }
                TextButton(onClick = { WatchTogether.answerAsk(false) }) { Text(stringResource(R.string.action_decline)) }
            }
        }
        // Informational only: the empty actions lambda gives the banner no buttons.
        ui.pausedBy?.let { WatchBanner(stringResource(R.string.sigb_watch_paused_by, SignalMessaging.displayNameOf(it))) {} }
        // Skipped when the watch surface is mounted at WatchPlace.APP; every other place shows the
        // can't-watch banner.
        if (place != WatchPlace.APP) cantWatch?.let {
            WatchBanner(stringResource(R.string.sigb_watch_cant_watch, SignalMessaging.displayNameOf(it))) {}
        }
        // A single note at a time. Only STOP_UNDO gets an action button, which undoes a stop.
        ui.note?.let { note ->
            WatchBanner(watchNoteText(note)) {
                if (note.kind == WatchTogether.NoteKind.STOP_UNDO) {
                    TextButton(onClick = { WatchTogether.undoStop() }) { Text(stringResource(R.string.sigb_undo)) }
                }
            }
        }
    }
}

/** The session sheet: who watches, handing over control, the lock, hiding faces, leaving and stopping. */
@Composable
internal fun WatchSheet(session: WatchSession, onDismiss: () -> Unit) {
    // Read here only for the hide-faces switch; everything else in the sheet comes from the
    // session.
    val ui = WatchTogether.ui.collectAsState().value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(session.title ?: stringResource(R.string.watch_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Reuses the same controller line the player shows, so both wordings stay in step.
                WatchHostControlsLine(session)
                // Rows follow join order, limited to current watchers. The Give button shows on
                // others' rows only when this phone may control.
                session.joinOrder.filter { it in session.watching }.forEach { who ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(watcherName(session, who), modifier = Modifier.weight(1f))
                        // No Give button on our own row, and none at all without control rights.
                        if (who != session.me && session.mayControl) {
                            TextButton(onClick = { WatchTogether.give(who) }) { Text(stringResource(R.string.sigb_watch_give)) }
                        }
                    }
                }
                // Only a phone that may control sees the lock switch. Others get an Ask button,
                // but only when someone controls; when nobody does, neither shows.
                if (session.mayControl) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.sigb_watch_lock), modifier = Modifier.weight(1f))
                        Switch(checked = session.locked, onCheckedChange = { WatchTogether.setLocked(it) })
                    }
                } else if (session.controller != null) {
                    TextButton(onClick = { WatchTogether.ask() }) { Text(stringResource(R.string.sigb_watch_ask)) }
                }
                // Anyone may hide faces. The choice lives in WatchTogether's ui state, which the
                // faces strip reads.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.sigb_watch_hide_faces), modifier = Modifier.weight(1f))
                    Switch(checked = ui.facesHidden, onCheckedChange = { WatchTogether.setFacesHidden(it) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                if (session.me == session.host) WatchTogether.stopWithUndo() else WatchTogether.leave()
            }) {
                // The host sees Stop, which goes through stopWithUndo (leaving an undo note);
                // everyone else sees Leave. The dialog is dismissed before the action runs.
                Text(stringResource(if (session.me == session.host) R.string.sigb_watch_stop else R.string.sigb_watch_leave))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}

/**
 * A dark translucent pill holding a line of text and optional buttons, shared by every banner
 * above.
 */
@Composable
private fun WatchBanner(text: String, actions: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = Color.Black.copy(alpha = 0.75f)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets long text shrink to make room for the buttons, while
            // short text takes only its own width and keeps the buttons beside it.
            Text(text, color = Color.White, fontSize = AppType.bodySmall, modifier = Modifier.weight(1f, fill = false))
            actions()
        }
    }
}

/** A note's line: what happened and who did it. */
@Composable
private fun watchNoteText(note: WatchTogether.Note): String {
    // Some kinds have no actor, so who falls back to an empty string.
    val who = note.who?.let { SignalMessaging.displayNameOf(it) } ?: ""
    // The when has no else branch, so it must name every NoteKind. Adding a kind fails to compile
    // until it gets a line here.
    return when (note.kind) {
        // Uses the note's title, or an empty string when the new video has none.
        WatchTogether.NoteKind.SWITCHED -> stringResource(R.string.sigb_watch_note_switched, note.title ?: "")
        WatchTogether.NoteKind.HOST_LEFT -> stringResource(R.string.sigb_watch_note_host_left, who)
        WatchTogether.NoteKind.PEER_LEFT -> stringResource(R.string.sigb_watch_note_peer_left, who)
        WatchTogether.NoteKind.YOU_LEFT -> stringResource(R.string.sigb_watch_note_you_left)
        WatchTogether.NoteKind.HAS_CONTROL -> stringResource(R.string.sigb_watch_note_has_control, who)
        WatchTogether.NoteKind.YOU_HAVE_CONTROL -> stringResource(R.string.sigb_watch_note_you_control)
        // Reuses the controls-open string from WatchHostControlsLine, with the note's actor as the
        // controller.
        WatchTogether.NoteKind.CONTROLS_PLAYBACK -> stringResource(R.string.sigb_watch_controls_open, who)
        WatchTogether.NoteKind.ASKED -> stringResource(R.string.sigb_watch_note_asked, who)
        WatchTogether.NoteKind.ASK_WAIT -> stringResource(R.string.sigb_watch_note_ask_wait)
        WatchTogether.NoteKind.ENDED -> stringResource(R.string.sigb_watch_note_ended)
        WatchTogether.NoteKind.STOP_UNDO -> stringResource(R.string.sigb_watch_note_stopping)
    }
}

/**
 * This phone's own id shows the own profile's display name; any other id is resolved through
 * SignalMessaging.
 */
private fun watcherName(session: WatchSession, who: String): String =
    if (who == session.me) SignalMessaging.ownProfile().displayName else SignalMessaging.displayNameOf(who)

/**
 * Formats milliseconds as minutes and seconds. Negative input is clamped to 0. Minutes never roll
 * over into hours, so 3_725_000 ms gives 3725 s, shown as "62:05".
 */
private fun watchClock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
