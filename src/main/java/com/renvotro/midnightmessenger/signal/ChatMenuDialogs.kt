/*
 * Builds the chat menu's settings dialogs: per-person read receipts, the disappearing-message
 * timer, mute length, and the chat's tone and buzz. Each dialog reads its current setting through
 * remember keyed on the chat or person id, lists its choices with ChoiceLine or text buttons, and
 * writes the pick through SignalMessaging or MidnightSounds. The receipt and mute dialogs save in
 * a coroutine from rememberCoroutineScope and call onClose after the save call returns. The timer
 * dialog hands onClose, error and busy to runTimerDialogAction. The sound dialog keeps the pick in
 * local state until Save or Default.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.launch

private val Labels = ComposableSingletonsSignalUiKt

/** One choice line of a chat-menu dialog: a radio mark and its words; a tap picks it. */
@Composable
private fun ChoiceLine(text: String, selected: Boolean, onPick: () -> Unit) {
    // The row and the radio button both run onPick, so a tap on the words or on the mark picks the
    // same way.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onPick)
        Text(text)
    }
}

/** This person's read receipts: on here, off here, or follow the default (named with its state). */
@Composable
fun ReadReceiptsDialog(peerAccountId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default is read again on each recomposition, so its label follows the app-wide setting.
    // current is remembered per peer, so it shows the choice as it stood when the dialog opened.
    val defaultOn = SignalMessaging.readReceiptsEnabled()
    val current = remember(peerAccountId) { SignalMessaging.readReceiptsChoice(peerAccountId) }
    AlertDialog(
        onDismissRequest = onClose,
        title = Labels.chatMenuPrivacyReceipt1363,
        text = {
            Column {
                // true means on here, false off here and null follow the default; defaultOn lets
                // the null line name the default's state. A line is marked when its choice equals
                // current, so a null current marks the follow-default line.
                listOf(true, false, null).forEach { choice ->
                    ChoiceLine(stringResource(ReadReceiptsWords.option(choice, defaultOn)), choice == current) {
                        // onClose runs in the same coroutine, after setReadReceiptsFor returns, so
                        // the dialog stays up while the save is running.
                        scope.launch {
                            SignalMessaging.setReadReceiptsFor(context, peerAccountId, choice)
                            onClose()
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = Labels.actionClose355) },
    )
}

/** The disappearing-messages timer of this chat ([conversationId]: a person, or the bare group id). */
@Composable
fun ChatTimerDialog(conversationId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // busy is set before the coroutine launches. This means a second quick tap returns early
    // instead of starting a second save. While it is set, outside taps and Cancel cannot close the
    // dialog.
    val busy = remember { mutableStateOf(false) }
    val current = remember(conversationId) { SignalMessaging.timer(conversationId) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = Labels.chatTimerDialogTitle337,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                TimerExplanation(current)
                // Each pair is a timer length in seconds and its label; the line whose seconds
                // equal current is marked.
                timerChoiceLabels(context).forEach { (seconds, label) ->
                    ChoiceLine(label, seconds == current) {
                        if (busy.value) return@ChoiceLine
                        busy.value = true
                        // An error from an earlier pick is cleared before each new attempt, so it
                        // is not shown during the new save.
                        error.value = null
                        scope.launch { runTimerDialogAction(context, conversationId, seconds, onClose, error, busy) }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onClose, enabled = !busy.value, content = Labels.actionCancel281) },
    )
}

/** Mute this chat's alerts for an hour, eight hours, a week or always; or unmute it. */
@Composable
fun ChatMuteDialog(conversationId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // muted is read once per conversation, so the Unmute line reflects the state when the dialog
    // opened.
    val muted = remember(conversationId) { SignalMessaging.isMuted(context, conversationId) }
    fun mute(until: Long) {
        scope.launch {
            SignalMessaging.setMuted(context, conversationId, until)
            onClose()
        }
    }
    // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000. Eight hours is 28,800,000 and a week,
    // 7 × 24 × hour, is 604,800,000.
    val hour = 60L * 60 * 1000
    AlertDialog(
        onDismissRequest = onClose,
        title = Labels.chatMuteTitle270,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Timed mutes pass an absolute end time: a tap at time t ms mutes until t +
                // 3,600,000.
                TextButton(onClick = { mute(System.currentTimeMillis() + hour) }, content = Labels.chatMute1Hour274)
                TextButton(onClick = { mute(System.currentTimeMillis() + 8 * hour) }, content = Labels.chatMute8Hours275)
                TextButton(onClick = { mute(System.currentTimeMillis() + 7 * 24 * hour) }, content = Labels.chatMute1Week276)
                // Always passes -1 and Unmute passes 0 to setMuted, in place of an end time.
                TextButton(onClick = { mute(-1L) }, content = Labels.chatMuteAlways277)
                // Unmute appears only when the chat was muted at the moment the dialog opened.
                if (muted) TextButton(onClick = { mute(0L) }, content = Labels.chatUnmute278)
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = Labels.actionCancel281) },
    )
}

/**
 * The tone and buzz for messages in this chat ([conversationId] as alerts key it, of [kind]).
 * Picking a tone plays it; the preview stops when the dialog closes.
 */
@Composable
fun SoundPickerDialog(conversationId: String, kind: ChatKind, onClose: () -> Unit) {
    val context = LocalContext.current
    // The working pick is seeded from MidnightSounds.choiceFor for this conversation and kind. It
    // is saved only by the Save button.
    var choice by remember(conversationId) { mutableStateOf(MidnightSounds.choiceFor(context, conversationId, kind)) }
    // Keyed on Unit, so the effect is set up once. SoundPickerDialogDisposable is its disposal,
    // which runs when the dialog leaves composition.
    DisposableEffect(Unit) { SoundPickerDialogDisposable() }
    AlertDialog(
        onDismissRequest = onClose,
        title = Labels.chatMenuSound1389,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A tone line replaces only the sound field and previews that sound at once. Buzz
                // lines below replace only the buzz field and play nothing.
                MidnightSound.entries.forEach { sound ->
                    ChoiceLine(stringResource(sound.labelRes), sound == choice.sound) {
                        choice = choice.copy(sound = sound)
                        MidnightSounds.preview(context, sound)
                    }
                }
                MidnightBuzz.entries.forEach { buzz ->
                    ChoiceLine(stringResource(buzz.labelRes), buzz == choice.buzz) { choice = choice.copy(buzz = buzz) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                MidnightSounds.setChoice(context, conversationId, choice)
                onClose()
            }) { Text(stringResource(R.string.sigb_profile_save)) }
        },
        dismissButton = {
            TextButton(onClick = {
                // Back to the default for this kind of chat.
                MidnightSounds.setChoice(context, conversationId, null)
                onClose()
            }) { Text(stringResource(R.string.sigb_sound_default)) }
        },
    )
}
