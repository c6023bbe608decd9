/*
 * Renders the in-call screen for carrier calls from a list of call views, picking one call as the
 * focus and showing the rest as compact rows beneath it. The caller's callbacks return Boolean,
 * and every control wraps them so that a false result sets a shared `failed` flag, which shows one
 * "control unavailable" line under the content. Remembered local state toggles the DTMF keypad,
 * the audio-route dialog and the merge dialog. Both dialogs are emitted outside the scrolling
 * column, so they cover the whole screen. When the list holds no call, an ended-call summary
 * replaces the live stage.
 */
package com.renvotro.midnightmessenger.calling

import android.telecom.CallAudioState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.PersonAvatar
import kotlin.collections.listOf

/** One carrier-call surface; it uses no Midnight identity or crypto state. */
@Composable
fun PhoneCallScreen(
    calls: List<PhoneCallView>,
    audio: CallAudioState?,
    onAction: (String, PhoneAction) -> Boolean,
    onMute: () -> Boolean,
    onRoute: (Int) -> Boolean,
    onTone: (String, Char) -> Boolean,
    lineChoices: (String) -> List<Pair<String, () -> Boolean>>,
    onClose: () -> Unit,
    onMerge: (String, String?) -> Boolean = { _, _ -> false },
    onAddCall: (() -> Unit)? = null,
    contacts: List<BookContact>? = null,
    onEditContact: ((String) -> Unit)? = null,
    ended: EndedPhoneCall? = null,
) {
    // Focus order is a ringing call first, then an active one, then the first entry. For example,
    // [HELD a, ACTIVE b, RINGING c] focuses c and leaves a and b as other calls. An empty list
    // yields null, and the screen shows the ended view.
    val call = calls.firstOrNull { it.phase == PhonePhase.RINGING }
        ?: calls.firstOrNull { it.phase == PhonePhase.ACTIVE }
        ?: calls.firstOrNull()
    // When call is null no id matches, so every entry stays here, but the list is only read inside
    // the non-null branch.
    val others = calls.filterNot { it.id == call?.id }
    // Each control overwrites this with its latest result, so a later success clears the message.
    // It is not keyed on the focused call, so it survives a change of focus.
    var failed by remember { mutableStateOf(false) }
    // This is the user's toggle only. It takes effect only while keypadVisible allows the current
    // phase, so it can stay true across phases and reappear later.
    var keypad by remember { mutableStateOf(false) }
    var routeMenu by remember { mutableStateOf(false) }
    // Holds the call the merge dialog was opened from. The dialog looks the call up again by id in
    // the current list, so merge options follow live state rather than this snapshot.
    var mergeMenu by remember { mutableStateOf<PhoneCallView?>(null) }
    Box(
        Modifier.fillMaxSize().background(callBackground(CallSecurity.CARRIER)),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CallSecurityBadge(CallSecurity.CARRIER)
            if (call == null) {
                EndedCarrierCall(ended, contacts, onEditContact, onClose)
            } else {
            // Keyed on label, number and contacts, so the contact lookup reruns only when one of
            // them changes.
            val caller = remember(call.label, call.number, contacts) { CarrierCaller.of(call.label, call.number, contacts) }
            // connectedAt is passed only while ACTIVE or HELD and is null in every other phase.
            // live and ringing are derived from the same phase check.
            val info = CallStageInfo(
                caller.name,
                caller.username,
                caller.photoJpeg,
                caller.key,
                stringResource(PhoneCallPolicy.titleRes(call.phase)),
                call.connectedAt.takeIf { call.phase == PhonePhase.ACTIVE || call.phase == PhonePhase.HELD },
                CallSecurity.CARRIER,
                live = call.phase == PhonePhase.ACTIVE,
                ringing = call.phase == PhonePhase.RINGING,
                note = if (call.phase == PhonePhase.HELD) stringResource(R.string.call_phase_on_hold) else null,
            )
            // Opening the keypad hides the avatar and the orb, so the pad takes their space.
            val showKeypad = keypad && LiveCallControls.keypadVisible(call.phase)
            if (!showKeypad) CallAvatar(info, 92)
            CallIdentity(info, showKeypad)
            if (caller.isContact && call.number != null) Text(call.number, color = CALL_MUTED, fontSize = AppType.bodySmall)
            // The add/edit contact button needs a number, a loaded contacts list and a handler,
            // and it is hidden while the call is still ringing.
            if (onEditContact != null && call.number != null && contacts != null && call.phase != PhonePhase.RINGING) {
                TextButton({ onEditContact(call.number) }) {
                    Icon(Icons.Default.PersonAdd, null, Modifier.size(18.dp), tint = CALL_INK)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(if (caller.isContact) R.string.call_edit_contact else R.string.call_add_to_contacts), color = CALL_INK)
                }
            }
            if (showKeypad) {
                // Tones are sent against the focused call's id, and a refused tone sets the shared
                // failure flag.
                DtmfPad(call) { failed = !onTone(call.id, it) }
            } else if (call.phase != PhonePhase.SELECT_LINE) {
                // The orb shrinks from 116dp to 84dp when other calls exist, leaving room for
                // their rows. It is skipped while a line is being chosen, because the line buttons
                // take its place.
                CallOrb(CallSecurity.CARRIER, caller.name, info.live, Modifier.fillMaxWidth().height(if (others.isEmpty()) 116.dp else 84.dp))
                CallOrbCaption(CallSecurity.CARRIER)
            }
                // Each pair from lineChoices is a button label and an action. The action's Boolean
                // result feeds `failed` just like the other controls.
                if (call.phase == PhonePhase.SELECT_LINE) lineChoices(call.id).forEach { (label, action) ->
                OutlinedButton({ failed = !action() }, Modifier.fillMaxWidth()) { Text(label, color = CALL_INK) }
            }
            // Actions from another call's row target that call's id, not the focused call's.
            others.forEach { other ->
                OtherCallRow(other, contacts) { failed = !onAction(other.id, it) }
            }
            Spacer(Modifier.height(6.dp))
            // The lambdas passed here already fold each Boolean result into `failed`. The route
            // and merge callbacks only open dialogs, and the merge callback records the focused
            // call as the merge source.
            CarrierControls(call, audio, showKeypad,
                { failed = !onAction(call.id, it) },
                { failed = !onMute() },
                { failed = !onRoute(it) },
                { keypad = !keypad }, { routeMenu = true }, onAddCall, { mergeMenu = call },
            )
            }
            // Sits outside the call/ended branch, so a failure from the last control stays visible
            // even after the call list empties.
            if (failed) Text(stringResource(R.string.call_control_unavailable), color = CALL_MUTED, fontSize = AppType.bodySmall, textAlign = TextAlign.Center)
        }
    }
    // The merge dialog stays open until a choice or a dismissal sets mergeMenu back to null.
    mergeMenu?.let { source ->
        val current = calls.firstOrNull { it.id == source.id }
        // A peer must appear in both the snapshot's and the current entry's mergePeers. For
        // example, snapshot [b, c] and current [c, d] leave only c. If the source call is gone,
        // current is null, so no peers are offered.
        val peers = calls.filter { it.id in source.mergePeers && it.id in (current?.mergePeers ?: emptyList()) }
        AppAlertDialog(
            onDismissRequest = { mergeMenu = null },
            confirmButton = {
                TextButton({ mergeMenu = null }) { Text(stringResource(R.string.call_merge_gone)) }
            },
            title = { Text(stringResource(R.string.call_merge)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.call_merge_explain))
                    // The conference option needs both the snapshot and the live entry to allow
                    // it, and it calls onMerge with a null peer.
                    if (source.canMergeConference && current?.canMergeConference == true) {
                        TextButton(
                            {
                                failed = !onMerge(source.id, null)
                                mergeMenu = null
                            },
                        ) { Text(stringResource(R.string.call_merge)) }
                    }
                    peers.forEach { peer ->
                        TextButton(
                            {
                                // Each merge choice closes the dialog whatever the result; a
                                // refusal shows only through `failed`.
                                failed = !onMerge(source.id, peer.id)
                                mergeMenu = null
                            },
                        ) {
                            Text(stringResource(R.string.call_merge_with, CarrierCaller.of(peer.label, peer.number, contacts).name))
                        }
                    }
                    // This fallback text also covers a source call that has vanished, since a null
                    // current fails both checks.
                    if (peers.isEmpty() && current?.canMergeConference != true) {
                        Text(stringResource(R.string.call_merge_gone))
                    }
                }
            },
            alwaysSecure = true,
        )
    }
    // Choosing a route or pressing confirm closes the dialog.
    if (routeMenu) {
        AppAlertDialog(onDismissRequest = { routeMenu = false }, confirmButton = {
            TextButton({ routeMenu = false }) { Text(stringResource(R.string.call_route_selected)) }
        }, title = { Text(stringResource(R.string.call_route_selected)) }, text = {
            Column {
                val selected = stringResource(R.string.call_route_selected)
                // Only routes whose bit is set in supportedRouteMask are listed. With null audio
                // the mask counts as 0, so the list is empty. `and` binds tighter than `!=`, so
                // the test is (mask and route) != 0.
                listOf(
                    CallAudioState.ROUTE_EARPIECE to stringResource(R.string.call_route_earpiece),
                    CallAudioState.ROUTE_SPEAKER to stringResource(R.string.call_speaker),
                    CallAudioState.ROUTE_WIRED_HEADSET to stringResource(R.string.call_route_headset),
                    CallAudioState.ROUTE_BLUETOOTH to stringResource(R.string.call_route_bluetooth),
                ).forEach { (mask, label) ->
                    if ((audio?.supportedRouteMask ?: 0) and mask != 0) {
                        TextButton({
                            failed = !onRoute(mask)
                            routeMenu = false
                        }) {
                            // The current route is matched by exact equality with the route
                            // constant and gets the selected suffix.
                            Text(label + if (audio?.route == mask) " · $selected" else "")
                        }
                    }
                }
            }
        }, alwaysSecure = true)
    }
}

/**
 * A ringing call gets only decline and answer buttons, then an early return. Otherwise, phases
 * that allow the keypad get two rows of in-call controls, and an end button follows whenever
 * PhoneCallPolicy allows END.
 */
@Composable
private fun CarrierControls(
    call: PhoneCallView,
    state: CallAudioState?,
    keypad: Boolean,
    onAction: (PhoneAction) -> Unit,
    onMute: () -> Unit,
    onRoute: (Int) -> Unit,
    onKeypad: () -> Unit,
    onRoutes: () -> Unit,
    onAddCall: (() -> Unit)?,
    onMerge: () -> Unit,
) {
    if (call.phase == PhonePhase.RINGING) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            CallRoundButton(stringResource(R.string.action_decline), Icons.Default.CallEnd, { onAction(PhoneAction.REJECT) }, container = CALL_RED, size = 72, description = stringResource(R.string.call_decline_description))
            CallRoundButton(stringResource(R.string.call_answer), Icons.Default.Call, { onAction(PhoneAction.ANSWER) }, container = CALL_GREEN, size = 72, description = stringResource(R.string.call_answer_description))
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (LiveCallControls.keypadVisible(call.phase)) {
            // speaker reflects the current route. hasSpeaker requires the speaker bit in the
            // supported mask, and it also disables the button when state is null.
            val speaker = state != null && state.route == CallAudioState.ROUTE_SPEAKER
            val hasSpeaker = state != null && state.supportedRouteMask and CallAudioState.ROUTE_SPEAKER != 0
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                CallRoundButton(stringResource(if (state?.isMuted == true) R.string.call_unmute else R.string.call_mute), Icons.Default.MicOff, onMute, selected = state?.isMuted == true, enabled = state != null)
                CallRoundButton(stringResource(R.string.call_keypad), Icons.Default.Dialpad, onKeypad, selected = keypad,
                    description = stringResource(if (keypad) R.string.call_keypad_hide else R.string.call_keypad_show))
                // The speaker button cycles routes. Off speaker, it switches to speaker. On
                // speaker, it returns to the earpiece if one is supported, and otherwise it opens
                // the full route picker. A null state does nothing.
                CallRoundButton(stringResource(R.string.call_speaker), Icons.AutoMirrored.Filled.VolumeUp, {
                    when {
                        state == null -> Unit
                        !speaker -> onRoute(CallAudioState.ROUTE_SPEAKER)
                        state.supportedRouteMask and CallAudioState.ROUTE_EARPIECE != 0 -> onRoute(CallAudioState.ROUTE_EARPIECE)
                        else -> onRoutes()
                    }
                }, selected = speaker, enabled = hasSpeaker)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                // Hold and resume share one button. It stays selected while HELD and is disabled
                // when the call cannot hold.
                CallRoundButton(stringResource(if (call.phase == PhonePhase.HELD) R.string.call_resume else R.string.call_hold), Icons.Default.Pause,
                    { onAction(if (call.phase == PhonePhase.HELD) PhoneAction.RESUME else PhoneAction.HOLD) },
                    selected = call.phase == PhonePhase.HELD, enabled = call.canHold,
                )
                // Enabled only when a handler was supplied and canMerge allows the phase, so a
                // null handler leaves a disabled button.
                CallRoundButton(stringResource(R.string.call_add_call), Icons.Default.AddIcCall, { onAddCall?.invoke() },
                    enabled = onAddCall != null && LiveCallControls.canMerge(call.phase),
                )
                // Merging needs a permitting phase plus either conference support or at least one
                // peer. The dialog then rechecks both against live state.
                CallRoundButton(stringResource(R.string.call_merge), Icons.Default.CallMerge, onMerge,
                    enabled = LiveCallControls.canMerge(call.phase) && (call.canMergeConference || call.mergePeers.isNotEmpty()),
                )
            }
            // More than two supported routes: offer the full route picker.
            if (state != null && Integer.bitCount(state.supportedRouteMask) > 2) TextButton(onRoutes) { Text("") }
        }
        if (PhoneCallPolicy.allowed(call.phase, PhoneAction.END))
            CallRoundButton(stringResource(R.string.call_end), Icons.Default.CallEnd, { onAction(PhoneAction.END) },
                container = CALL_RED, size = 72, description = stringResource(R.string.call_end_description))
    }
}

/**
 * Shows a summary of the last call, with its duration, when an ended record exists. Otherwise it
 * shows a generic no-call icon and message. The close button is shown in both cases.
 */
@Composable
private fun EndedCarrierCall(
    ended: EndedPhoneCall?,
    contacts: List<BookContact>?,
    onEditContact: ((String) -> Unit)?,
    onClose: () -> Unit,
) {
    // Yields null when there is no ended record. Keying on ended and contacts redoes the lookup if
    // either changes.
    val caller = remember(ended, contacts) { ended?.let { CarrierCaller.of(it.label, it.number, contacts) } }
    Spacer(Modifier.height(24.dp))
    // Checking ended as well lets its number and seconds be read without null handling.
    if (caller != null && ended != null) {
        val info = CallStageInfo(caller.name, caller.username, caller.photoJpeg, caller.key,
            stringResource(R.string.call_phase_ended),
            connectedAt = null, security = CallSecurity.CARRIER, ended = true, endedSeconds = ended.seconds)
        CallAvatar(info, 104)
        CallIdentity(info)
        // Has the same gating as the live screen's contact button, except that there is no phase
        // to exclude.
        if (onEditContact != null && ended.number != null && contacts != null) {
            FilledTonalButton({ onEditContact(ended.number) }) {
                Icon(Icons.Default.PersonAdd, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(if (caller.isContact) R.string.call_edit_contact else R.string.call_add_to_contacts))
            }
        }
    } else {
        Icon(Icons.Default.CallEnd, null, Modifier.size(64.dp), tint = CALL_MUTED)
        Text(stringResource(R.string.call_no_active_call), color = CALL_INK,
            fontSize = AppType.headlineSmall)
    }
    Spacer(Modifier.height(12.dp))
    Button(onClose, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("") }
}

/**
 * Draws one non-focused call as a row. A ringing call offers decline and answer. Any other call
 * offers hold or resume when it can hold and is HELD or ACTIVE, and an end button when the policy
 * allows END.
 */
@Composable
private fun OtherCallRow(call: PhoneCallView, contacts: List<BookContact>?, onAction: (PhoneAction) -> Unit) {
    val caller = remember(call.label, call.number, contacts) { CarrierCaller.of(call.label, call.number, contacts) }
    // The translucent white fill sets the row apart from the call background.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color(0x1FFFFFFF)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(caller.name, caller.key, caller.photoJpeg, 40)
            Column(Modifier.weight(1f)) {
                Text(caller.name, color = CALL_INK, maxLines = 1)
                Text(stringResource(PhoneCallPolicy.titleRes(call.phase)), color = CALL_MUTED, fontSize = AppType.bodySmall)
            }
            if (call.phase == PhonePhase.RINGING) {
                IconButton({ onAction(PhoneAction.REJECT) }) {
                    Icon(Icons.Default.CallEnd, stringResource(R.string.call_decline_person, caller.name), tint = CALL_RED)
                }
                IconButton({ onAction(PhoneAction.ANSWER) }) {
                    Icon(Icons.Default.Call, stringResource(R.string.call_answer_person, caller.name), tint = CALL_GREEN)
                }
            } else {
                // Hold is offered only from ACTIVE and resume only from HELD, so other phases show
                // no toggle even when canHold is true.
                if (call.canHold && (call.phase == PhonePhase.HELD || call.phase == PhonePhase.ACTIVE)) {
                    TextButton({ onAction(if (call.phase == PhonePhase.HELD) PhoneAction.RESUME else PhoneAction.HOLD) }) {
                        Text(stringResource(if (call.phase == PhonePhase.HELD) R.string.call_resume else R.string.call_hold), color = CALL_INK)
                    }
                }
                if (PhoneCallPolicy.allowed(call.phase, PhoneAction.END))
                    IconButton({ onAction(PhoneAction.END) }) {
                        Icon(Icons.Default.CallEnd, stringResource(R.string.call_end_with_person, caller.name), tint = CALL_RED)
                    }
            }
        }
    }
}

/**
 * Splits the twelve keys into four rows of three: 123, 456, 789 and *0#. Keys are enabled only
 * while the call is ACTIVE, so the pad can appear with every key disabled in any other phase that
 * keypadVisible admits.
 */
@Composable
private fun DtmfPad(call: PhoneCallView, onTone: (Char) -> Unit) {
    Column(Modifier.widthIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        "123456789*0#".chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each key gets an equal weight, so the three keys split the row width, which is
                // capped at 360dp.
                row.forEach { tone ->
                    FilledTonalButton(
                        { onTone(tone) },
                        Modifier.weight(1f).heightIn(min = 56.dp),
                        enabled = call.phase == PhonePhase.ACTIVE,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color(0x26FFFFFF), contentColor = CALL_INK),
                    ) { Text(tone.toString(), fontSize = AppType.headlineSmall) }
                }
            }
        }
    }
}
