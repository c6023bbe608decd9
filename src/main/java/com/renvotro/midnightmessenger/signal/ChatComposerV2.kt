/*
 * Builds the chat composer and its send-later flow. The note helpers turn relay eligibility and
 * group, photo or media flags into the text shown under the scheduling choices, and
 * rememberScheduleNote probes ChatExtrasStore once per conversation to fill in those flags.
 * ComposerBar lays out a tool row, the text field and a send slot, shaped by a ComposerPlan that
 * rememberComposerPlan computes from screen size and font scale. SendLaterDialog hands onPick an
 * epoch-millisecond time from SendLaterTimes presets or the custom stepper picker, or -1L for the
 * when-online choice. scheduledNotice then turns the resulting ChatExtrasStore.Held state into
 * confirmation text.
 */
package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import java.time.Instant
import java.time.ZoneId

/** Compose pieces for the chat composer: the composer bar and its writing-help chip, the
 *  send-later dialog with its note, and the scheduled clock and notice helpers. */

/** Picks the send-later note: relay-held wording (group, attachment or plain message) when the
 *  relay can hold this send, otherwise the phone-held wording for groups, non-image media,
 *  photos or plain text. */
@StringRes
fun scheduleNoteRes(eligible: Boolean, relayHolds: Boolean, group: Boolean, photo: Boolean, media: Boolean = false): Int =
  when {
    // Branch order matters: group is tested before photo, so a group photo that the relay can hold
    // gets the group note, not the media note.
    eligible && relayHolds && group -> R.string.compose_schedule_note_relay_group
    eligible && relayHolds && photo -> R.string.compose_schedule_note_relay_media
    eligible && relayHolds -> R.string.compose_schedule_note_relay
    // Reached when the relay cannot hold this send, whether it is not eligible or the probe said
    // no. Group wording still wins over media and photo here.
    group -> R.string.compose_schedule_note_group
    // Media is tested before photo, so a non-image attachment gets the media note instead of the
    // photo note. Media defaults to false, so callers that never pass it only ever reach the photo
    // branch.
    media -> R.string.compose_schedule_note_media
    photo -> R.string.compose_schedule_note_photo
    else -> R.string.compose_schedule_note_phone
  }

/** Resolves the send-later note, probing once per conversation whether the relay holds
 *  schedules: the note says "held by the server" only when a durable schedule really would be. */
@Composable
fun rememberScheduleNote(conversationId: String, photo: Boolean, mime: String? = null): String {
  // The context is captured here so the probe below can use it.
  val context = LocalContext.current
  // Starts from the cached ChatExtrasStore.relayHolds value, so the first frame already has a best
  // guess before the probe returns.
  val holds = remember { mutableStateOf(ChatExtrasStore.relayHolds) }
  // Keyed on conversationId, so the probe runs again when the conversation changes and is
  // cancelled when this leaves composition.
  LaunchedEffect(conversationId) {
    holds.value = ChatExtrasStore.checkRelay(context)
  }
  // The comparison with true treats any other value as not holding, so the note claims server
  // holding only after a positive answer. Example: photo = true with mime "video/mp4" sets media =
  // true, while a null mime leaves it false.
  return stringResource(
    scheduleNoteRes(
      eligible = ChatExtrasStore.relayEligible(conversationId, photo),
      relayHolds = holds.value == true,
      group = conversationId.startsWith("group:"),
      photo = photo,
      media = photo && mime != null && !mime.startsWith("image/"),
    ),
  )
}

/** Plain-text forms of the relay-held notes, used by [scheduleNote]. */
const val RELAY_NOTE =
  "Held by the server until then, so it sends even if your phone is off. " +
    "The server holds the encrypted message until then; it can see when it's scheduled, not what it says."
const val RELAY_MEDIA_NOTE =
  "Held by the server until then, so it sends even if your phone is off. " +
    "The server holds the encrypted message and file until then; it can see when it's scheduled and the file's size, not what it is."
/**
 * Chosen only when the send is eligible, the relay holds schedules and the conversation is a
 * group.
 */
const val RELAY_GROUP_NOTE =
  "Held by the server until then, so it sends even if your phone is off. " +
    "The server holds the encrypted message until then; it can see when it's scheduled and which accounts it goes to, not what it says. " +
    "If someone leaves the group first, it's sealed again without them."

/** Plain-text counterpart of [scheduleNoteRes]. */
fun scheduleNote(eligible: Boolean, relayHolds: Boolean, group: Boolean, photo: Boolean): String {
  // Uses the same branch order as scheduleNoteRes, but there is no media flag, so any attachment
  // the phone holds gets the photo text.
  val body =
    when {
      eligible && relayHolds && group -> RELAY_GROUP_NOTE
      eligible && relayHolds && photo -> RELAY_MEDIA_NOTE
      eligible && relayHolds -> RELAY_NOTE
      group -> "Group messages wait on this phone, encrypted, and send at that time, even with the app closed (needs a connection)."
      photo -> "Photos wait on this phone, encrypted, and send at that time, even with the app closed (needs a connection)."
      else -> "Waits on this phone, encrypted, and sends at that time, even with the app closed (needs a connection). This server can't hold scheduled messages yet."
    }
  // The "Not sent" sentence is appended to every branch, relay-held ones included.
  return "$body If it can't be sent, it stays here as Not sent."
}

/**
 * The composer: a tool row with the writing-help chip, then the text field and the send slot,
 * inside the chat-switch area keyed by [chatKey].
 */
@Composable
fun ComposerBar(
  value: TextFieldValue,
  onFieldChange: (TextFieldValue) -> Unit,
  placeholder: String,
  plan: ComposerPlan.Plan,
  onChip: () -> Unit,
  tools: @Composable RowScope.() -> Unit,
  chatKey: String? = null,
  send: @Composable () -> Unit,
) {
  // Receives the key, or an empty string when chatKey is null, plus a flag that is true only when
  // a key is given and the draft is empty.
  ChatSwitchArea(chatKey ?: "", chatKey != null && value.text.isEmpty()) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 6.dp),
    ) {
      // The 40dp minimum keeps the tool row the same height whether or not a chip is shown.
      Row(
        Modifier
          .fillMaxWidth()
          .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        tools()
        // The weighted spacer pushes the chip to the end of the row, after the tools.
        Spacer(Modifier.weight(1f))
        // A chip appears only when the plan supplies one. shortChip picks the compact label.
        plan.chip?.let { WritingHelpChip(it, plan.shortChip, onChip) }
      }
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        // maxLines comes from the plan, so the field grows line by line up to that count and then
        // scrolls.
        OutlinedTextField(
          value = value,
          onValueChange = onFieldChange,
          modifier = Modifier.weight(1f),
          // Leading characters decide the field's direction; a pasted LTR brand name in
          // an RTL draft must not pull the text (or the placeholder, which follows the
          // same rule) to the wrong side of the field.
          textStyle = LocalTextStyle.current.copy(
            textDirection =
              androidx.compose.ui.text.style.TextDirection.Content,
          ),
          placeholder = { Text(placeholder) },
          minLines = 1,
          maxLines = plan.maxLines,
        )
        // The bottom alignment of the row keeps the send slot level with the field's last line as
        // the field grows.
        Box(Modifier.padding(start = 4.dp, bottom = 4.dp)) { send() }
      }
    }
  }
}

/**
 * Shows the plan's chip with its full or short label on one line. Screen readers always hear
 * spokenRes, whichever label is visible.
 */
@Composable
fun WritingHelpChip(chip: ComposerPlan.Chip, short: Boolean, onClick: () -> Unit) {
  // Talkback describes the action, not the shortened visual label.
  val spoken = stringResource(chip.spokenRes)
  AssistChip(
    onClick = onClick,
    label = { Text(stringResource(if (short) chip.shortRes else chip.labelRes), maxLines = 1) },
    modifier = Modifier.semantics { contentDescription = spoken },
    colors = AssistChipDefaults.assistChipColors(labelColor = MaterialTheme.colorScheme.primary),
  )
}

/**
 * Reads the current configuration and font scale on every call, so rotating the screen or changing
 * text size produces a new plan.
 */
@Composable
fun rememberComposerPlan(
  hasText: Boolean,
  theyWroteLast: Boolean,
  noteToSelf: Boolean,
  busy: Boolean,
  aiReady: Boolean = false,
): ComposerPlan.Plan {
  val configuration = LocalConfiguration.current
  val scale = LocalDensity.current.fontScale
  return ComposerPlan.plan(
    hasText,
    theyWroteLast,
    noteToSelf,
    busy,
    configuration.screenHeightDp,
    configuration.screenWidthDp,
    scale,
    aiReady,
  )
}

/** Human label for one repeat choice ("One time" for the no-repeat default). */
@StringRes
fun repeatLabel(r: Repeat?): Int =
  when (r) {
    // Null is the no-repeat case, so the same function can label the extra "One time" chip.
    null -> R.string.compose_repeat_once
    Repeat.DAILY -> R.string.compose_repeat_daily
    Repeat.WEEKLY -> R.string.compose_repeat_weekly
    Repeat.MONTHLY -> R.string.compose_repeat_monthly
    Repeat.YEARLY -> R.string.compose_repeat_yearly
  }

/** The send-later dialog: the [SendLaterTimes] presets or a custom time, an optional "when
 *  online" entry ([whenOnline], offered for one-off sends only), an optional repeat choice
 *  ([repeat]) and the [note] below either way. */
@Composable
fun SendLaterDialog(
  onClose: () -> Unit,
  note: String,
  repeat: MutableState<Repeat?>? = null,
  whenOnline: Boolean = false,
  onPick: (Long) -> Unit,
) {
  // The clock reading is kept for the life of the dialog, so preset times and the custom picker's
  // starting hour stay fixed while it is open.
  val now = remember { System.currentTimeMillis() }
  val zone = remember { ZoneId.systemDefault() }
  // Switches between the preset list and the custom picker. The confirm slot shows a
  // back-to-presets button only in custom mode.
  val custom = remember { mutableStateOf(false) }
  AppAlertDialog(
    onDismissRequest = onClose,
    confirmButton = { if (custom.value) TextButton(onClick = { custom.value = false }) { Text(stringResource(R.string.compose_later_presets)) } },
    dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.action_cancel)) } },
    icon = { Icon(Icons.Default.Schedule, contentDescription = null) },
    title = { Text(stringResource(R.string.compose_send_later)) },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!custom.value) {
          // Each preset's precomputed time goes straight to onPick, with no further validity check
          // here.
          SendLaterTimes.presets(now, zone).forEach { choice ->
            OutlinedButton(onClick = { onPick(choice.at) }, modifier = Modifier.fillMaxWidth()) {
              Text(stringResource(choice.preset.labelRes))
            }
          }
          OutlinedButton(
            onClick = { custom.value = true },
            modifier = Modifier.fillMaxWidth(),
          ) { Text(stringResource(R.string.compose_choose_time)) }
          // The when-online choice is only offered for one-off sends.
          if (whenOnline && repeat?.value == null) {
            // For this choice onPick receives -1L instead of a time.
            OutlinedButton(
              onClick = { onPick(-1L) },
              modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.compose_when_online)) }
          }
        } else {
          // The picker gets the same now and zone as the presets, so both start from one moment.
          CustomTimePicker(now, zone, onPick)
        }
        // Shown only when the caller passes a state. The chips write straight into that state, so
        // the caller reads the repeat choice from it rather than from onPick.
        repeat?.let { rep ->
          HorizontalDivider(Modifier.padding(vertical = 6.dp))
          Text(stringResource(R.string.compose_repeat), fontSize = com.renvotro.midnightmessenger.ui.AppType.bodySmall, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
          // Null is placed first, so "One time" leads the chips. Choosing any repeat hides the
          // when-online button above.
          androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf(null) + Repeat.entries).forEach { one ->
              FilterChip(selected = rep.value == one, onClick = { rep.value = one }, label = { Text(stringResource(repeatLabel(one))) })
            }
          }
          // The repeat note appears only once an actual repeat is selected.
          if (rep.value != null) {
            Text(
              stringResource(R.string.compose_repeat_note),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium,
            )
          }
        }
        // The note is shown under both the presets and the custom picker.
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = com.renvotro.midnightmessenger.ui.AppType.labelMedium)
      }
    },
  )
}

/**
 * Three steppers set the day offset, hour and minute, and SendLaterTimes turns them into a time
 * that must pass its validity check before it can be scheduled.
 */
@Composable
private fun CustomTimePicker(now: Long, zone: ZoneId, onPick: (Long) -> Unit) {
  // The start of the next hour starts the choice; plus and minus buttons, never raw numbers.
  val base = remember { Instant.ofEpochMilli(now).atZone(zone).plusHours(1).truncatedTo(java.time.temporal.ChronoUnit.HOURS) }
  // Example: opened at 23:40, base becomes 00:00 the next day, so the day offset starts at 1 and
  // the hour at 0.
  val dayOffset = remember { mutableIntStateOf(if (base.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()) 0 else 1) }
  val hour = remember { mutableIntStateOf(base.hour) }
  // Minute starts at zero to match the hour-truncated base.
  val minute = remember { mutableIntStateOf(0) }
  // Recomputed on every recomposition from the three stepper values, so every label below follows
  // the current choice.
  val chosen = SendLaterTimes.custom(now, dayOffset.intValue, hour.intValue, minute.intValue, zone)
  val formatted = Instant.ofEpochMilli(chosen).atZone(zone)
  // Offsets 0 and 1 use words. Larger offsets show the chosen date, for example "Tue, Mar 4".
  val dayLabel = when (dayOffset.intValue) {
    0 -> stringResource(R.string.compose_later_today)
    1 -> stringResource(R.string.compose_later_tomorrow)
    else -> formatted.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d"))
  }
  // The day offset is clamped to 0 through 30. Pressing past either end does nothing.
  Stepper(stringResource(R.string.compose_later_day), dayLabel, onMinus = { if (dayOffset.intValue > 0) dayOffset.intValue -= 1 }, onPlus = { if (dayOffset.intValue < 30) dayOffset.intValue += 1 })
  // Hours wrap around. Adding 23 modulo 24 steps back one hour without going negative, so 0 goes
  // to 23.
  Stepper(stringResource(R.string.compose_later_hour), formatted.format(java.time.format.DateTimeFormatter.ofLocalizedTime(java.time.format.FormatStyle.SHORT)), onMinus = { hour.intValue = (hour.intValue + 23) % 24 }, onPlus = { hour.intValue = (hour.intValue + 1) % 24 })
  // Minutes step by 5 and wrap, so 0 minus goes to 55 and 55 plus goes to 0. The day does not
  // change.
  Stepper(stringResource(R.string.compose_later_minute), ":%02d".format(minute.intValue), onMinus = { minute.intValue = (minute.intValue + 55) % 60 }, onPlus = { minute.intValue = (minute.intValue + 5) % 60 })
  // Checked against a fresh clock reading on each recomposition rather than the remembered now, so
  // a time that has since passed can show as invalid.
  val valid = SendLaterTimes.isValid(chosen, System.currentTimeMillis())
  Text(
    if (valid) formatted.format(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT)) else stringResource(R.string.compose_later_invalid),
    color = if (valid) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
    fontSize = com.renvotro.midnightmessenger.ui.AppType.bodySmall,
  )
  // Disabled while the choice is invalid, so onPick only receives times that passed
  // SendLaterTimes.isValid.
  OutlinedButton(onClick = { onPick(chosen) }, enabled = valid, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.compose_schedule)) }
}

/**
 * One labelled row with minus and plus buttons around a value.
 */
@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
  // Both spoken labels embed the row label, so each button names the part it changes.
  val minusLabel = stringResource(R.string.compose_later_earlier, label)
  val plusLabel = stringResource(R.string.compose_later_later, label)
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(label, modifier = Modifier.width(64.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = com.renvotro.midnightmessenger.ui.AppType.bodySmall)
    // The bare symbols get spoken names saying what each one changes.
    TextButton(onClick = onMinus, modifier = Modifier.semantics { contentDescription = minusLabel }) { Text("−", fontSize = com.renvotro.midnightmessenger.ui.AppType.titleMedium) }
    // The value takes all the width between the two buttons and stays on one line.
    Text(value, modifier = Modifier.weight(1f), fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, maxLines = 1)
    TextButton(onClick = onPlus, modifier = Modifier.semantics { contentDescription = plusLabel }) { Text("+", fontSize = com.renvotro.midnightmessenger.ui.AppType.titleMedium) }
  }
}

/**
 * A small clock tinted with the primary colour. Its content description is null, so screen readers
 * skip it.
 */
@Composable
fun ScheduledClock() {
  Icon(
    Icons.Default.Schedule,
    contentDescription = null,
    modifier = Modifier.size(16.dp),
    tint = MaterialTheme.colorScheme.primary,
  )
}

/** The notice for a scheduled send, or null when it wasn't scheduled. */
fun scheduledNotice(context: android.content.Context, held: ChatExtrasStore.Held, at: Long): String? {
  // Formatted in the device's default zone with a medium date and short time.
  val whenText =
    java.time.Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
      .format(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT))
  // The when-online notice carries no time, and NOT_SCHEDULED yields null so callers can show
  // nothing.
  return when (held) {
    ChatExtrasStore.Held.RELAY -> context.getString(R.string.compose_scheduled_relay, whenText)
    ChatExtrasStore.Held.PHONE -> context.getString(R.string.compose_scheduled_phone, whenText)
    ChatExtrasStore.Held.WHEN_ONLINE -> context.getString(R.string.compose_scheduled_online)
    ChatExtrasStore.Held.NOT_SCHEDULED -> null
  }
}

/**
 * Plain-text form of the scheduled-send notice, without string resources.
 */
fun scheduledNotice(held: ChatExtrasStore.Held, at: Long): String? {
  // Uses the same zone and format as the context-based overload.
  val whenText =
    java.time.Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
      .format(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT))
  // Fixed English text for each state instead of string resources. NOT_SCHEDULED is still null.
  return when (held) {
    ChatExtrasStore.Held.RELAY -> "Scheduled for $whenText. The server holds it, encrypted."
    ChatExtrasStore.Held.PHONE -> "Scheduled for $whenText. It waits on this phone, encrypted."
    ChatExtrasStore.Held.WHEN_ONLINE -> "It waits on this phone, encrypted, and sends when your relay answers again."
    ChatExtrasStore.Held.NOT_SCHEDULED -> null
  }
}
