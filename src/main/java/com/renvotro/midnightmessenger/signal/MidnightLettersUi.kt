/*
 * Builds the screens for time-sealed letters: a composer dialog that picks an opening time, a card
 * that counts down to that time and breaks the seal, a one-line label, and the Canvas drawing of
 * the envelope. The composer offers times from MidnightLetters.presets or a custom stepper, checks
 * them with MidnightLetters.isValid, and hands text and time to onSeal, which returns an error
 * string (blank on success). The card keeps one clock state, refreshed on the schedule from
 * MidnightLetters.nextRefreshMs, and derives its state from MidnightLetters.state. Breaking the
 * seal animates a progress value from 0 to 1 that EnvelopeArt splits into overlapping phases:
 * seal, flap, note.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.MidnightLetters
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plain-language note on how sealing works. */
const val LETTER_NOTE =
    "Delivered now, end-to-end encrypted like every message, and kept sealed on their phone " +
        "until then (by their phone's clock). It's a gentle seal, not a lock: the message is " +
        "already on their phone, and people on older versions of the app see it right away. " +
        "Nothing new goes to any server."

/**
 * Palette shared by drawEnvelope, drawFlap and drawSeal; the pocket, flap and card backgrounds
 * also use inline colors.
 */
private val Paper = Color(0xFFF4EEDC)
private val Body = Color(0xFF24395A)
private val BodyDeep = Color(0xFF15263F)
private val Edge = Color(0xFF3F5B85)
private val Wax = Color(0xFFA8403A)
private val WaxLight = Color(0xFFE6CB86)
private val WaxDeep = Color(0xFF6E211C)

/** Medium date and short time in the user's locale. */
fun letterTime(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(at).atZone(zone).format(
        DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault()),
    )

/**
 * The when is used as an expression with no else branch, so it must cover every Preset value; a
 * new value needs its own label here before this compiles.
 */
private fun presetLabel(preset: MidnightLetters.Preset): Int = when (preset) {
    MidnightLetters.Preset.MIDNIGHT -> R.string.chat_letter_preset_midnight
    MidnightLetters.Preset.MORNING -> R.string.chat_letter_preset_morning
    MidnightLetters.Preset.WEEK -> R.string.chat_letter_preset_week
    MidnightLetters.Preset.MONTH -> R.string.chat_letter_preset_month
    MidnightLetters.Preset.YEAR -> R.string.chat_letter_preset_year
}

/**
 * Countdown until [sealUntil], with the remaining time rounded up to whole
 * minutes.
 */
fun letterCountdown(context: Context, sealUntil: Long, now: Long): String {
    // A time at or past sealUntil counts as ready, so a letter never shows zero or negative time
    // left.
    val remaining = sealUntil - now
    if (remaining <= 0L) return context.getString(R.string.chat_letter_ready)
    // Ceiling division to whole minutes: 1 ms left gives 1, 60_000 ms gives 1, 61_000 ms gives
    // (61_000 + 59_999) / 60_000 = 2.
    val minutes = (remaining + 59_999) / 60_000
    // Hours and days are floored from the rounded minutes, so 90 minutes gives 1 hour with 30
    // minutes left over.
    val hours = minutes / 60
    val days = hours / 24
    // Resources are needed for getQuantityString, which picks the plural form from the day count.
    val res = context.resources
    return when {
        // Only a rounded value of 1 minute lands here, because values of 0 or less returned
        // earlier.
        minutes < 2 -> context.getString(R.string.chat_letter_in_minute)
        // Covers 2 to 59 minutes.
        minutes < 60 -> context.getString(R.string.chat_letter_in_min, minutes.toInt())
        // Covers 1 to 23 hours; 125 minutes gives hours 2 and remMinutes 5, so the hour-and-minute
        // string is used, while 120 minutes drops the minute part.
        hours < 24 -> {
            val remMinutes = minutes % 60
            if (remMinutes == 0L) {
                context.getString(R.string.chat_letter_in_h, hours.toInt())
            } else {
                context.getString(
                    R.string.chat_letter_in_h_min,
                    hours.toInt(),
                    remMinutes.toInt(),
                )
            }
        }
        // Covers 1 to 6 days. 3000 minutes gives 50 hours, so days 2 and remHours 2. From 7 days
        // on, the else branch shows whole days only and drops the leftover hours.
        days < 7 -> {
            val remHours = hours % 24
            if (remHours == 0L) {
                res.getQuantityString(R.plurals.chat_letter_in_days, days.toInt(), days.toInt())
            } else {
                res.getQuantityString(
                    R.plurals.chat_letter_in_days_h,
                    days.toInt(),
                    days.toInt(),
                    remHours.toInt(),
                )
            }
        }
        else -> res.getQuantityString(R.plurals.chat_letter_in_days, days.toInt(), days.toInt())
    }
}

/**
 * The composer: presets or a custom time, a preview of when the letter
 * opens, the timer-on warning and the note on how sealing works.
 */
@Composable
fun LetterComposerDialog(
    peerName: String,
    initialText: String,
    timerFree: Boolean,
    onClose: () -> Unit,
    onSeal: suspend (text: String, sealUntil: Long) -> String,
) {
    // Scope for the onSeal call; it is tied to the dialog's composition.
    val scope = rememberCoroutineScope()
    // Captured once, on first composition. Both the presets and the custom picker measure from
    // this fixed time, while validity is checked against the live clock.
    val now = remember { System.currentTimeMillis() }
    val zone = remember { ZoneId.systemDefault() }
    // Computed once. The first preset is selected by default; if the list is empty, sealUntil
    // starts null and the Seal button stays disabled.
    val preview = remember { MidnightLetters.presets(now, zone) }
    // Text is capped at 4000 characters both here and on every edit.
    var text by remember { mutableStateOf(initialText.take(4000)) }
    var sealUntil by remember { mutableStateOf<Long?>(preview.firstOrNull()?.at) }
    var customOpen by remember { mutableStateOf(false) }
    // While true, the inputs, both buttons and outside dismissal are disabled until onSeal
    // returns.
    var sealing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Taps outside or back presses are ignored while a seal is in flight.
    AppAlertDialog(
        onDismissRequest = { if (!sealing) onClose() },
        title = { Text(stringResource(R.string.chat_letter_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A static preview: seal intact, no glow, and a fixed seed, so the speckles look
                // the same every time.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    EnvelopeArt(
                        open = 0f,
                        glow = 0f,
                        seed = 7L,
                        modifier = Modifier
                            .width(150.dp)
                            .aspectRatio(1.55f),
                    )
                }
                Text(
                    stringResource(R.string.chat_letter_write, peerName),
                    fontSize = AppType.bodyMedium,
                )
                // Besides this warning, the confirm button also requires timerFree, so sealing is
                // blocked and not just flagged.
                if (!timerFree) {
                    Text(
                        stringResource(R.string.chat_letter_timer_on),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 110.dp),
                    enabled = !sealing,
                    label = { Text(stringResource(R.string.chat_letter_placeholder)) },
                )
                Text(
                    stringResource(R.string.chat_letter_opens),
                    fontSize = AppType.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Preset mode: a chip shows as selected when its time equals sealUntil.
                if (!customOpen) {
                    preview.forEach { option ->
                        FilterChip(
                            modifier = Modifier.fillMaxWidth(),
                            selected = sealUntil == option.at,
                            onClick = { sealUntil = option.at },
                            label = { Text(stringResource(presetLabel(option.preset))) },
                            enabled = !sealing,
                        )
                    }
                    // Clears the choice until LetterTimePicker reports a valid candidate through
                    // onPick.
                    TextButton(
                        onClick = {
                            customOpen = true
                            sealUntil = null
                        },
                        enabled = !sealing,
                    ) { Text(stringResource(R.string.chat_letter_pick)) }
                } else {
                    // onPick receives null whenever the stepped time is invalid, which disables
                    // confirm.
                    LetterTimePicker(
                        now = now,
                        zone = zone,
                        onPick = { sealUntil = it },
                    )
                    // Returning to presets discards the custom time and selects the first preset
                    // again.
                    TextButton(
                        onClick = {
                            customOpen = false
                            sealUntil = preview.firstOrNull()?.at
                        },
                        enabled = !sealing,
                    ) { Text(stringResource(R.string.chat_letter_preset)) }
                }

                // Shown only while a time is chosen, formatted in the same zone the times were
                // built in.
                sealUntil?.let {
                    Text(
                        stringResource(R.string.chat_letter_opens_your_time, letterTime(it, zone)),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = AppType.bodySmall,
                    )
                }

                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text(
                    stringResource(R.string.chat_letter_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                // Holds the last error string from onSeal; it is cleared when a new attempt
                // starts.
                if (message != null) {
                    Text(
                        message!!,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppType.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            val at = sealUntil
            TextButton(
                enabled = !sealing && timerFree && text.isNotBlank() &&
                    at != null && MidnightLetters.isValid(at, System.currentTimeMillis()),
                onClick = {
                    sealing = true
                    message = null
                    scope.launch {
                        // at was read when the button composed; the elvis return narrows it to
                        // non-null inside the coroutine.
                        val until = at ?: return@launch
                        // A blank result means success and closes the dialog; any other text is
                        // shown as the error.
                        val error = onSeal(text, until)
                        if (error.isBlank()) onClose() else message = error
                        // Reset after both outcomes, so a failed attempt can be retried with the
                        // inputs enabled again.
                        sealing = false
                    }
                },
            ) {
                // The label switches to its in-progress text while onSeal runs.
                Text(
                    stringResource(
                        if (sealing) R.string.chat_letter_sealing else R.string.chat_letter_seal_send,
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !sealing) {
                // Closes without sealing.
                Text(stringResource(R.string.chat_letter_cl))
            }
        },
    )
}

/**
 * Custom day/hour/minute stepper. Reports the chosen time, or null while the
 * choice is not valid.
 */
@Composable
private fun LetterTimePicker(
    now: Long,
    zone: ZoneId,
    onPick: (Long?) -> Unit,
) {
    // Next whole hour after now: 14:20 gives 15:00, and 23:40 gives 00:00 on the next day.
    val defaultHour = remember {
        Instant.ofEpochMilli(now).atZone(zone).plusHours(1).truncatedTo(ChronoUnit.HOURS)
    }
    // Starts at 1 when that next hour falls on the following date, so daysOut and hour together
    // reproduce defaultHour (23:40 gives daysOut 1, hour 0).
    var daysOut by remember {
        mutableIntStateOf(
            if (defaultHour.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()) {
                0
            } else {
                1
            },
        )
    }
    var hour by remember { mutableIntStateOf(defaultHour.hour) }
    // Starts at 0, matching the truncated hour; the stepper moves in 5s, so the minute is always a
    // multiple of 5.
    var minute by remember { mutableIntStateOf(0) }

    // Recomputed on every recomposition from the day offset, hour and minute, always measured from
    // the composer's fixed now.
    val candidate = MidnightLetters.custom(now, daysOut, hour, minute, zone)
    // Checked against the live clock, so a time valid when chosen can become invalid as time
    // passes.
    val ok = MidnightLetters.isValid(candidate, System.currentTimeMillis())
    // Relaunches whenever the candidate or its validity changes, and runs once after the first
    // composition, so the parent's cleared choice gets filled in.
    LaunchedEffect(candidate, ok) { onPick(if (ok) candidate else null) }

    // Used only for display; the stored value stays the epoch milliseconds.
    val zoned = Instant.ofEpochMilli(candidate).atZone(zone)
    // Beyond tomorrow, getBestDateTimePattern arranges the weekday, month, day and year skeleton
    // in the order the locale uses.
    val dayText = when (daysOut) {
        0 -> stringResource(R.string.chat_letter_today)
        1 -> stringResource(R.string.chat_letter_tomorrow)
        else -> zoned.format(
            DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(
                    Locale.getDefault(),
                    "EEEMMMdyyyy",
                ),
            ),
        )
    }
    // The day offset is kept within 0 to 366; the 30-day jumps clamp to those bounds, so 350 plus
    // 30 gives 366.
    LetterStepper(
        label = stringResource(R.string.chat_letter_day),
        value = dayText,
        onMinus = { if (daysOut > 0) daysOut-- },
        onPlus = { if (daysOut < 366) daysOut++ },
        onBigMinus = { daysOut = maxOf(daysOut - 30, 0) },
        onBigPlus = { daysOut = minOf(daysOut + 30, 366) },
    )
    // Hours wrap within 0 to 23 without changing the day: (hour + 23) % 24 steps back one and
    // turns 0 into 23 without going negative.
    LetterStepper(
        label = stringResource(R.string.chat_letter_hour),
        value = zoned.format(
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()),
        ),
        onMinus = { hour = (hour + 23) % 24 },
        onPlus = { hour = (hour + 1) % 24 },
    )
    // Minutes step by 5 and wrap: 55 + 5 gives 0, and 0 steps back to 55 via (0 + 55) % 60.
    LetterStepper(
        label = stringResource(R.string.chat_letter_minute),
        value = ":%02d".format(minute),
        onMinus = { minute = (minute + 55) % 60 },
        onPlus = { minute = (minute + 5) % 60 },
    )
    // Shown while the parent holds null for this choice.
    if (!ok) {
        Text(
            stringResource(R.string.chat_letter_invalid),
            color = MaterialTheme.colorScheme.error,
            fontSize = AppType.bodySmall,
        )
    }
}

/**
 * One labeled row with -/+ buttons around the value and optional 30-step
 * buttons on the outside.
 */
@Composable
private fun LetterStepper(
    label: String,
    value: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onBigMinus: (() -> Unit)? = null,
    onBigPlus: (() -> Unit)? = null,
) {
    // Resolved here because stringResource must be called in composition, not inside the semantics
    // lambdas below.
    val bigMinusLabel = stringResource(R.string.chat_letter_30_earlier)
    val bigPlusLabel = stringResource(R.string.chat_letter_30_later)
    val minusLabel = stringResource(R.string.chat_letter_earlier, label)
    val plusLabel = stringResource(R.string.chat_letter_later, label)
    // The label takes a fixed 56 dp and the value takes the remaining width, so the buttons stay
    // aligned across the rows.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            fontSize = AppType.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(56.dp),
        )
        // Within this file, only the day row passes the 30-step callbacks; the hour and minute
        // rows omit them.
        if (onBigMinus != null) {
            TextButton(
                onClick = onBigMinus,
                modifier = Modifier.semantics { contentDescription = bigMinusLabel },
            ) { Text("-30") }
        }
        // The content description replaces the bare glyph for screen readers and names the row
        // through its label.
        TextButton(
            onClick = onMinus,
            modifier = Modifier.semantics { contentDescription = minusLabel },
        ) { Text("-") }
        // Kept to one line so long localized dates do not change the row height.
        Text(
            value,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        TextButton(
            onClick = onPlus,
            modifier = Modifier.semantics { contentDescription = plusLabel },
        ) { Text("+") }
        if (onBigPlus != null) {
            TextButton(
                onClick = onBigPlus,
                modifier = Modifier.semantics { contentDescription = bigPlusLabel },
            ) { Text("+30") }
        }
    }
}

/**
 * A sealed bubble: the envelope art, who it's from, the countdown lines and
 * the standing e2e note. Tapping a ready envelope breaks the seal (1.5 s, or
 * at once with reduced motion) and opens it; tapping a sealed one says when
 * it opens.
 */
@Composable
fun SealedLetterCard(
    entry: ChatEntry,
    fromName: String,
    onOpen: suspend () -> Unit,
    nowOverride: Long? = null,
    autoOpen: Boolean = false,
) {
    // Needed because letterCountdown and the tap messages resolve strings outside stringResource.
    val context = LocalContext.current
    val reduceMotion = rememberReducedMotion()
    val haptic = rememberAppHaptic()
    val scope = rememberCoroutineScope()
    // Entries without a seal time render nothing.
    val sealUntil = entry.sealedUntil ?: return

    // One clock drives the countdown and the ready state; a fixed override stops it.
    var now by remember { mutableLongStateOf(nowOverride ?: System.currentTimeMillis()) }
    // Keyed on sealUntil and nowOverride. Each pass rereads the clock, then sleeps as long as
    // nextRefreshMs says; Long.MAX_VALUE ends the loop for good.
    LaunchedEffect(sealUntil, nowOverride) {
        if (nowOverride != null) return@LaunchedEffect
        while (true) {
            now = System.currentTimeMillis()
            val wait = MidnightLetters.nextRefreshMs(sealUntil, now)
            if (wait == Long.MAX_VALUE) return@LaunchedEffect
            delay(wait)
        }
    }
    // Every READY or SEALED branch below reads this one value, so all of them switch together when
    // the clock ticks past sealUntil.
    val state = MidnightLetters.state(sealUntil, false, now)
    // Drives EnvelopeArt's open value; 0.35 is where the seal halves vanish.
    val opened = remember { Animatable(0f) } // 0 sealed -> 1 seal broken, note out
    val wobble = remember { Animatable(0f) } // tap feedback on a still-sealed envelope
    // Announced politely by screen readers when it changes.
    var openingMessage by remember { mutableStateOf<String?>(null) }
    // Stops a second tap or the auto-open from starting another break while one is running, and
    // disables the card's click.
    var breaking by remember { mutableStateOf(false) }

    // Ready envelopes breathe; reduced motion freezes at a static glow.
    val glowT = when {
        // Not ready means no halo. Otherwise, with motion, the glow breathes between 0.45 and 1
        // over 1400 ms each way.
        state != MidnightLetters.State.READY -> 0f
        reduceMotion -> 0.8f
        else -> rememberInfiniteTransition(label = "letter-glow").animateFloat(
            initialValue = 0.45f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1400, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "glow",
        ).value
    }

    // Order matters: haptic, then the full 1.5 s linear animation (or an instant snap), then the
    // message, then onOpen, so the caller's open happens after the visual break finishes.
    suspend fun breakSeal() {
        if (breaking) return
        breaking = true
        haptic(AppHaptic.SELECT)
        if (!reduceMotion) {
            opened.animateTo(1f, tween(1500, easing = LinearEasing))
        } else {
            opened.snapTo(1f)
        }
        // Set before onOpen, so the announcement appears even while onOpen is still suspended.
        openingMessage = context.getString(R.string.chat_letter_opened)
        onOpen()
        breaking = false
    }

    // Opens a ready letter on its own after a short pause when asked to.
    LaunchedEffect(autoOpen, state) {
        // Keyed on state as well, so a letter that becomes ready while shown also opens on its own
        // 700 ms later when autoOpen is set.
        if (autoOpen && state == MidnightLetters.State.READY) {
            delay(700)
            breakSeal()
        }
    }

    // A ready letter breaks its seal; any other state shows the opening time instead and, with
    // motion allowed, shakes the envelope.
    val tap: () -> Unit = {
        if (state == MidnightLetters.State.READY) {
            scope.launch { breakSeal() }
        } else {
            openingMessage = context.getString(R.string.chat_letter_still_sealed, letterTime(sealUntil))
            if (!reduceMotion) {
                scope.launch {
                    // Snapping back to 0 first lets repeated taps restart the shake from the
                    // beginning.
                    wobble.snapTo(0f)
                    wobble.animateTo(1f)
                }
            }
        }
    }

    val fromLine = stringResource(R.string.chat_letter_from, fromName)
    // Uses the shared clock, so the text refreshes whenever the loop above updates now.
    val countdown = if (state == MidnightLetters.State.READY) {
        stringResource(R.string.chat_letter_ready_tap)
    } else {
        letterCountdown(context, sealUntil, now)
    }
    // The screen-reader description carries the exact opening time.
    val description = if (state == MidnightLetters.State.READY) {
        stringResource(R.string.chat_letter_desc_ready, fromLine)
    } else {
        stringResource(
            R.string.chat_letter_desc_sealed,
            fromLine,
            letterTime(sealUntil),
            letterCountdown(context, sealUntil, now),
        )
    }
    // Used as the click action label, describing what a tap will do in the current state.
    val whenLabel = stringResource(
        if (state == MidnightLetters.State.READY) R.string.chat_letter_open_label
        else R.string.chat_letter_when_label,
    )

    // The whole card is one click target, disabled while breaking, and one screen-reader node.
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF1B2B45), Color(0xFF101A2A)),
                ),
            )
            .clickable(enabled = !breaking, onClickLabel = whenLabel, onClick = tap)
            // One screen-reader stop with the full description.
            .clearAndSetSemantics {
                // Replaces all child semantics with the single description.
                contentDescription = description
            }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Reading the Animatable value here recomposes the column on every animation frame.
        val progress = opened.value
        // entry.at as seed gives each letter its own stable speckles. The rotation
        // sin(w·4π)·4·(1−w) degrees makes two full swings that die out at w = 1; at w = 0.125 it
        // is 4 · 0.875 = 3.5 degrees.
        EnvelopeArt(
            open = progress,
            glow = glowT,
            seed = entry.at,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.55f)
                .graphicsLayer {
                    // Short damped shake.
                    rotationZ = sin(wobble.value * 4 * PI).toFloat() * 4f * (1f - wobble.value)
                },
        )
        Text(fromLine, color = Color(0xFFEFE6C8), fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(
            countdown,
            color = if (state == MidnightLetters.State.READY) {
                Color(0xFFF2C766)
            } else {
                Color(0xFFC9BC9C)
            },
            fontSize = AppType.bodySmall,
        )
        // The absolute opening time appears here only in the SEALED state.
        if (state == MidnightLetters.State.SEALED) {
            Text(
                stringResource(R.string.chat_letter_opens_at, letterTime(sealUntil)),
                color = Color(0xFFA89E86),
                fontSize = AppType.labelMedium,
            )
        }
        // Holds either the still-sealed notice or the opened message.
        if (openingMessage != null) {
            Text(
                openingMessage!!,
                color = Color(0xFFC9BC9C),
                fontSize = AppType.labelMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        Text(
            stringResource(R.string.chat_letter_e2e),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f),
            fontSize = AppType.labelMedium,
        )
    }
}

/** One-line label for a letter entry: sealed until, or opened at, its seal time. */
@Composable
fun LetterLabel(entry: ChatEntry, color: Color) {
    // Entries without a seal time get no label.
    val sealUntil = entry.sealedUntil ?: return
    // For outgoing letters, the wording depends on the clock at composition; this label has no
    // timer of its own to refresh it. Incoming letters always use the sealed wording.
    val text = if (entry.outgoing) {
        if (System.currentTimeMillis() < sealUntil) {
            stringResource(R.string.chat_letter_label_sealed_them, letterTime(sealUntil))
        } else {
            stringResource(R.string.chat_letter_label_theirs, letterTime(sealUntil))
        }
    } else {
        stringResource(R.string.chat_letter_label_sealed, letterTime(sealUntil))
    }
    Text(text, color = color, fontSize = AppType.labelMedium)
}

/**
 * The envelope drawing used by the composer preview and sealed cards.
 * [open] runs the seal break and note pull-out from 0 to 1, [glow] lights the
 * seal, and [seed] fixes the speckle pattern.
 */
@Composable
fun EnvelopeArt(open: Float, glow: Float, seed: Long, modifier: Modifier = Modifier) {
    // Inputs are clamped, so callers may pass values slightly outside 0 to 1.
    Canvas(modifier) { drawEnvelope(open.coerceIn(0f, 1f), glow.coerceIn(0f, 1f), seed) }
}

/**
 * Linear ramp from 0 at t = a to 1 at t = b, clamped outside that range: phase(0.5, 0.3, 0.7) =
 * 0.5.
 */
private fun phase(t: Float, a: Float, b: Float) = ((t - a) / (b - a)).coerceIn(0f, 1f)

/**
 * All geometry is in fractions of the canvas size, so the drawing scales with the modifier's size
 * and aspect ratio.
 */
private fun DrawScope.drawEnvelope(p: Float, glow: Float, seed: Long) {
    val w = size.width
    val h = size.height
    val bodyY = h * 0.12f
    val bodyH = h * 0.82f
    val bodyX = w * 0.06f
    val bodyRight = w * 0.94f
    val bodyW = bodyRight - bodyX
    val radius = CornerRadius(w * 0.04f)
    // The phases overlap: seal 0 to 0.35, flap 0.30 to 0.70, note 0.60 to 1. At p = 0.65, flapUp
    // is 0.875 and pullOut is 0.125.
    val flapUp = phase(p, 0.30f, 0.70f) // flap lifting open
    val pullOut = phase(p, 0.60f, 1.00f) // note sliding out
    val bodyBottom = bodyY + bodyH

    // Drawing order sets the layering: back of the body, raised flap, note, pocket, speckles,
    // closed flap, outline, then the seal.
    drawRoundRect(
        brush = Brush.verticalGradient(
            colors = listOf(Body, BodyDeep),
            startY = bodyY,
            endY = bodyBottom,
        ),
        topLeft = Offset(bodyX, bodyY),
        size = Size(bodyW, bodyH),
        cornerRadius = radius,
    )
    // Past halfway the flap points up and sits behind the note.
    if (flapUp > 0.5f) drawFlap(bodyX, bodyRight, bodyY, bodyH, flapUp)

    // The note is drawn only once the pull-out phase has begun.
    if (pullOut > 0f) {
        val noteW = bodyW * 0.84f
        val noteH = bodyH * 0.80f
        // At pullOut 0 the note's top sits at 0.14 of the body; at 1 it has risen by 0.55 of the
        // body height, to 0.41 of the body height above bodyY.
        val noteY = bodyY + bodyH * 0.14f - pullOut * bodyH * 0.55f
        // Hide the part of the note that is still inside the pocket.
        clipRect(0f, -h, w, bodyY + bodyH * 0.62f) {
            drawRoundRect(
                color = Paper,
                topLeft = Offset(bodyX + (bodyW - noteW) / 2, noteY),
                size = Size(noteW, noteH),
                cornerRadius = CornerRadius(w * 0.02f),
            )
            // Faint ruled lines.
            repeat(4) { i ->
                val y = noteY + noteH * (0.18f + i * 0.12f)
                // Four lines at 0.18, 0.30, 0.42 and 0.54 of the note height; the last one is
                // shorter, ending at 0.55 of the body width.
                drawLine(
                    color = Color(0xFFB9B097),
                    start = Offset(bodyX + bodyW * 0.16f, y),
                    end = Offset(bodyX + bodyW * (if (i == 3) 0.55f else 0.84f), y),
                    strokeWidth = h * 0.012f,
                )
            }
        }
    }

    // The front pocket, drawn over the lower part of the note.
    val flapH = bodyH * 0.35f
    // The pocket's top is a V from the flap corners down to the middle at 0.66 of the body height,
    // with the bottom corners rounded to match the body.
    val midX = bodyX + bodyW / 2
    val pocket = Path().apply {
        moveTo(bodyX, bodyY + flapH)
        lineTo(midX, bodyY + bodyH * 0.66f)
        lineTo(bodyRight, bodyY + flapH)
        // Quadratic curves approximate the body's rounded corners, using the same radius.
        lineTo(bodyRight, bodyBottom - radius.x)
        quadraticTo(bodyRight, bodyBottom, bodyRight - radius.x, bodyBottom)
        lineTo(bodyX + radius.x, bodyBottom)
        quadraticTo(bodyX, bodyBottom, bodyX, bodyBottom - radius.x)
        close()
    }
    drawPath(
        path = pocket,
        brush = Brush.verticalGradient(
            colors = listOf(Color(0xFF2A4268), BodyDeep),
            startY = bodyY + bodyH * 0.3f,
            endY = bodyBottom,
        ),
    )
    // Outlines the pocket so its V edge stays visible against the body.
    drawPath(path = pocket, color = Edge, style = Stroke(width = h * 0.008f))

    // Grain: a deterministic speckle from the seed, stable across redraws.
    var s = seed xor 0x5DEECE66DL
    // Seven speckles from a 64-bit linear congruential step. Two 16-bit slices of the state become
    // x and y fractions, placed between 0.08 and 0.92 of the width and 0.70 and 0.94 of the
    // height.
    for (i in 0 until 7) {
        s = s * 6364136223846793005L + 1442695040888963407L
        val px = bodyX + bodyW * (0.08f + 0.84f * (((s ushr 33) and 0xFFFFL) / 65535f))
        val py = bodyY + bodyH * (0.70f + 0.24f * (((s ushr 17) and 0xFFFFL) / 65535f))
        // The radius cycles through three sizes with i % 3.
        drawCircle(
            color = Color(0xFFEDE4D3).copy(alpha = 0.55f),
            radius = h * (0.008f + (i % 3) * 0.006f),
            center = Offset(px, py),
        )
    }

    // While still closed, the flap is drawn over the pocket and speckles, so it covers the
    // pocket's top edge.
    if (flapUp <= 0.5f) drawFlap(bodyX, bodyRight, bodyY, bodyH, flapUp)
    // The outline goes on last, over the flap and pocket edges.
    drawRoundRect(
        color = Edge,
        topLeft = Offset(bodyX, bodyY),
        size = Size(bodyW, bodyH),
        cornerRadius = radius,
        style = Stroke(width = h * 0.01f),
    )

    // The seal. Lives between 0.00 -> 0.35, splitting into two falling halves.
    val breakT = phase(p, 0.00f, 0.35f)
    // Once the break phase reaches 1, the seal and its glow are skipped entirely.
    if (breakT < 1f) {
        val center = Offset(midX, bodyY + bodyH * 0.56f)
        val sealR = h * 0.13f
        // A radial halo 2.6 times the seal radius, with alpha up to 0.55 at full glow.
        if (glow > 0f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(WaxLight.copy(alpha = glow * 0.55f), Color.Transparent),
                    center = center,
                    radius = sealR * 2.6f,
                ),
                radius = sealR * 2.6f,
                center = center,
            )
        }
        // The spread grows linearly and the drop grows quadratically, so the halves accelerate as
        // they fall. At breakT 0.5: spread 0.65 of the seal radius, drop 0.0625 of h, fade 0.5,
        // tilt 12.5 degrees.
        val spread = breakT * sealR * 1.3f
        val drop = breakT * breakT * h * 0.25f
        val fade = 1f - breakT
        // Each half draws the whole seal clipped to its side of the center; the clip sits inside
        // the translate and rotate, so it moves with its half.
        for (side in 0..1) { // 0 left half, 1 right half
            val sign = if (side == 0) -1f else 1f
            translate(sign * spread, drop) {
                rotate(sign * breakT * 25f, center) {
                    clipRect(
                        left = if (side == 0) 0f else center.x,
                        top = 0f,
                        right = if (side == 0) center.x else w,
                        bottom = h,
                    ) {
                        drawSeal(center, sealR, fade)
                    }
                }
            }
        }
    }
}

/**
 * The flap: a closed down-pointing triangle at [up] 0 that flips above the
 * top edge as [up] passes 0.5.
 */
private fun DrawScope.drawFlap(left: Float, right: Float, top: Float, bodyH: Float, up: Float) {
    // At up 0 the tip is 0.56 of the body height below the top; at 0.5 it lies on the top edge; at
    // 1 it is the same distance above.
    val tipY = top + bodyH * 0.56f * (1f - 2f * up)
    val flap = Path().apply {
        moveTo(left, top)
        lineTo(right, top)
        lineTo(left + (right - left) / 2, tipY)
        close()
    }
    // Once flipped, the gradient runs from the tip down to the top edge and uses darker colors.
    drawPath(
        path = flap,
        brush = if (up > 0.5f) {
            Brush.verticalGradient(
                colors = listOf(Color(0xFF101A2A), Color(0xFF24395A)),
                startY = tipY,
                endY = top,
            )
        } else {
            // At up exactly 0.5, tipY equals top; the +1 keeps the gradient's start and end apart.
            Brush.verticalGradient(
                colors = listOf(Color(0xFF3A5884), Color(0xFF2E4C78)),
                startY = top,
                endY = tipY.coerceAtLeast(top + 1f),
            )
        },
    )
    // The stroke width scales with the canvas height, like the other outlines.
    drawPath(path = flap, color = Edge, style = Stroke(width = size.height * 0.008f))
}

private fun DrawScope.drawSeal(c: Offset, r: Float, alpha: Float) {
    // Slightly irregular pressed-wax disc, drawn as a polygon.
    val wax = Path()
    // 14 lobes sampled at 4 points each. The loop runs to points inclusive, so the last point
    // lands back on the first, and the radius varies by ±6%.
    val lobes = 14
    val points = lobes * 4
    for (i in 0..points) {
        // The angle is a Double because PI is; the results are converted to Float for the
        // coordinates.
        val a = i / points.toFloat() * 2 * PI
        val wobble = 1f + 0.06f * cos(a * lobes).toFloat()
        val px = c.x + r * wobble * cos(a).toFloat()
        val py = c.y + r * wobble * sin(a).toFloat()
        if (i == 0) wax.moveTo(px, py) else wax.lineTo(px, py)
    }
    wax.close()
    // The light center sits up and to the left of the disc center, shading the disc as if lit from
    // that side.
    drawPath(
        wax,
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFD98A80), Wax, WaxDeep),
            center = Offset(c.x - r * 0.3f, c.y - r * 0.35f),
            radius = r * 1.4f,
        ),
        alpha = alpha,
    )
    // Embossed inner ring and a crescent monogram, drawn as a darker cut.
    drawCircle(
        color = WaxDeep.copy(alpha = 0.7f * alpha),
        radius = r * 0.72f,
        center = c,
        style = Stroke(width = r * 0.08f),
    )
    val letter = Path()
    // The monogram is a disc of radius 0.42r minus an offset oval, leaving a crescent.
    letter.addOval(Rect(c.x - r * 0.42f, c.y - r * 0.42f, c.x + r * 0.42f, c.y + r * 0.42f))
    val cut = Path()
    cut.addOval(Rect(c.x - r * 0.22f, c.y - r * 0.5f, c.x + r * 0.58f, c.y + r * 0.3f))
    val monogram = Path()
    monogram.op(letter, cut, PathOperation.Difference)
    drawPath(monogram, color = WaxDeep.copy(alpha = 0.85f * alpha))

    // Small four-pointed star beside the crescent.
    val sx = c.x + r * 0.32f
    val sy = c.y + r * 0.18f
    val sr = r * 0.17f
    val star = Path().apply {
        moveTo(sx, sy - sr)
        lineTo(sx + sr * 0.3f, sy - sr * 0.3f)
        lineTo(sx + sr, sy)
        lineTo(sx + sr * 0.3f, sy + sr * 0.3f)
        lineTo(sx, sy + sr)
        lineTo(sx - sr * 0.3f, sy + sr * 0.3f)
        lineTo(sx - sr, sy)
        lineTo(sx - sr * 0.3f, sy - sr * 0.3f)
        close()
    }
    drawPath(star, color = WaxDeep.copy(alpha = 0.85f * alpha))
}
