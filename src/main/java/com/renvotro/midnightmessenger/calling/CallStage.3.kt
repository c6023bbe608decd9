/*
 * Builds the identity and status block of a call screen from one CallStageInfo: the contact name,
 * a handle-and-place line, then one of two layouts. When both chip and chipLabel are set, a chip
 * row is followed by helper, retry, note and details rows. Otherwise a single status row shows the
 * ticker, an encrypted dot and tappable quality bars. Both layouts read the same seconds value
 * from rememberCallSeconds, so the chip label and the status line switch to the running time
 * together.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Shared palette: CALL_INK for the name and weak-connection text, CALL_MUTED for secondary text,
 * and CALL_BRASS for private-call accents and action labels.
 */
private val CALL_INK = Color(0xFFF4EEE1)
private val CALL_MUTED = Color(0xFFB9B5AE)
private val CALL_BRASS = Color(0xFF6FB8AF)

/**
 * compact changes only the name's font size, from headlineMedium to titleLarge; every other row is
 * sized the same either way.
 */
@Composable
fun CallIdentity(info: CallStageInfo, compact: Boolean = false) {
    // The ticker stops once the call has ended.
    val seconds = rememberCallSeconds(if (info.ended) null else info.connectedAt)
    // The ended check comes before connectedAt, so an ended call passes null even if connectedAt
    // is still set, and every seconds check below treats it as not ticking.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Contact name: large, at most two lines, ellipsized.
        Text(
            text = info.name,
            color = CALL_INK,
            fontSize = if (compact) AppType.titleLarge else AppType.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Handle and place on one line.
        val who = listOfNotNull(
            info.username?.let { "@$it" },
            CallStageText.place(info.place)?.let { "📍 $it" }
        ).joinToString("   ")
        // who is empty only when username is null and CallStageText.place returns null, so no
        // blank row is emitted; username "kai" alone gives "@kai".
        if (who.isNotEmpty()) {
            Text(
                text = who,
                color = if (info.security == CallSecurity.PRIVATE) CALL_BRASS.copy(alpha = 0.9f) else CALL_MUTED,
                fontSize = AppType.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The chip row is used only when both a chip and its label are present.
        if (info.chip != null && info.chipLabel != null) {
            // While connected, the chip label shows the running call time.
            CallChipRow(
                info.chip,
                if (info.chip == CallChip.CONNECTED && seconds != null) {
                    // The running time replaces chipLabel only when the chip is CONNECTED and
                    // seconds is known; a CONNECTED chip with null seconds still shows chipLabel.
                    CallStageText.duration(seconds)
                } else {
                    info.chipLabel
                },
                info.security == CallSecurity.PRIVATE,
                info.quality,
                info.onTimerRow
            )
            // In this layout quality is announced whenever it is set, even before connection,
            // unlike the status layout, which announces it only while ticking.
            info.quality?.let { AnnounceQuality(it) }
            // A weak-connection line takes the place of the chip helper.
            val body = info.weakLine ?: info.chipHelper
            // A weak line is drawn in CALL_INK so it stands out from a muted helper shown in the
            // same slot.
            if (body != null) {
                Text(
                    text = body,
                    color = if (info.weakLine != null) CALL_INK else CALL_MUTED,
                    fontSize = AppType.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
            // Retry action with a 48dp minimum touch height.
            info.onRetry?.let { onRetry ->
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = 48.dp),
                    content = {
                        Text(
                            stringResource(R.string.call_retry_label),
                            color = CALL_BRASS,
                            fontSize = AppType.bodyMedium
                        )
                })
            }
            // Note, hidden once connected.
            (info.note?.takeIf { info.chip != CallChip.CONNECTED })?.let {
                // Shown only when the chip is not CONNECTED, so a note set during ringing
                // disappears once the call connects.
                Text(text = it, color = CALL_MUTED, fontSize = AppType.bodySmall)
            }
            // Optional details action.
            info.onDetails?.let { onDetails ->
                TextButton(
                    onClick = onDetails,
                    modifier = Modifier.heightIn(min = 48.dp),
                    content = {
                    Box(Modifier.semantics {
                        // This description is what accessibility services announce for the button,
                        // in place of reading the visible text alone.
                        contentDescription = "Call details."
                    }) {
                        Text("Details", color = CALL_BRASS, fontSize = AppType.bodyMedium)
                    }
                })
            }
        } else {
            // Status line: the running time while connected, the status otherwise;
            // an ended call shows its status plus the call length when known.
            val line = when {
                // endedSeconds of null or 0 adds nothing; for example, a positive value of 75
                // appends " · " plus CallStageText.duration(75) to the status.
                info.ended -> {
                    val dur = info.endedSeconds?.takeIf { it > 0 }
                        ?.let { " · " + CallStageText.duration(it) }.orEmpty()
                    "${info.status}$dur"
                }
                // Reached only when not ended, so a known seconds value always replaces the status
                // text here.
                seconds != null -> CallStageText.duration(seconds)
                else -> info.status
            }
            // The encrypted dot leads the ticker on the same row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot appears only for a private call that is ticking and not ended; the
                // spacer is inside the same check, so no gap is left when the dot is hidden.
                if (seconds != null && !info.ended && info.security == CallSecurity.PRIVATE) {
                    EncryptedDot()
                    Spacer(Modifier.width(8.dp))
                }
                // Unlike the chip layout, the note is kept here even while connected and is joined
                // to the line with " · ".
                Text(
                    text = listOfNotNull(line, info.note).joinToString(" · "),
                    color = CALL_MUTED,
                    fontSize = if (seconds != null && !info.ended) {
                        // Larger monospace digits are used only while ticking, so the time keeps a
                        // steady width from one second to the next.
                        AppType.titleMedium
                    } else {
                        AppType.bodyMedium
                    },
                    fontFamily = if (seconds != null && !info.ended) FontFamily.Monospace else null,
                    // Status changes are announced politely until the ticker starts;
                    // the ticking time itself is not announced.
                    modifier = Modifier.semantics {
                        // The polite live region is set only while seconds is null, so status
                        // changes are read aloud but per-second ticks are not.
                        if (seconds == null) liveRegion = LiveRegionMode.Polite
                    }
                )
                // Quality bars beside the ticker while connected; tapping them runs
                // onTimerRow when one is set.
                val live = info.quality?.takeIf {
                    // Quality is treated as live only while ticking and not ended; otherwise no
                    // bars, spacer or announcement appear.
                    seconds != null && !info.ended
                }
                live?.let { q ->
                    val desc = qualityA11y(q)
                    val hint = stringResource(R.string.call_quality_a11y_hint)
                    Spacer(Modifier.width(10.dp))
                    // The 48dp minimum in both directions applies even when the bars are not
                    // clickable, so the row height stays the same either way.
                    val target = Modifier
                        .heightIn(min = 48.dp)
                        .widthIn(min = 48.dp)
                    // The bars become a button with the hint as its click label only when
                    // onTimerRow is set; the description is attached only when qualityA11y returns
                    // a value.
                    Box(
                        modifier = (info.onTimerRow?.let { onTimerRow ->
                            target.clickable(onClickLabel = hint, role = Role.Button, onClick = onTimerRow)
                        } ?: target)
                            .semantics {
                                if (desc != null) contentDescription = desc
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        CallQualityBars(q)
                    }
                    AnnounceQuality(q)
                }
            }
            // Weak-connection line, shown only while connected.
            info.weakLine?.takeIf { seconds != null && !info.ended }?.let {
                // Drawn under the status row, and only while ticking and not ended, so an ended
                // call never shows a stale weak-connection warning.
                Text(
                    text = it,
                    color = CALL_INK,
                    fontSize = AppType.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
