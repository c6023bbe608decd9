/*
 * Shows one dismissible first-use hint above the message input, chosen from the hints already seen
 * and the composer's current state. While nothing is admitted, FirstHintSlot asks
 * FirstHintRules.next for a candidate. An effect then records that candidate as seen, keeps it in
 * local state and writes it to the shared FirstHints.active. Visibility compares the local hint
 * with that shared value, so clearing active hides the callout, whether from the dismiss button or
 * from the slot leaving composition. FirstHintCallout maps the hint to its string and draws the
 * bordered card with a dismiss button.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * The coach-mark slot, placed in the composer column directly above the
 * input row. [FirstHintRules] does the gating; this only shows the callout,
 * lets the user dismiss it, and persists "seen".
 */
@Composable
fun FirstHintSlot(hasMessage: Boolean, micShowing: Boolean) {
    val ctx = LocalContext.current

    // Nothing here sets this back to null. After dismissal it keeps the old hint, so next is never
    // asked again and the check against FirstHints.active is what hides it.
    var admitted by remember { mutableStateOf<FirstHint?>(null) }

    // Admit at most one hint per slot, mark it seen right away and publish it
    // as [FirstHints.active].
    val pending = if (admitted == null) {
        FirstHintRules.next(FirstHints.seen(ctx), hasMessage, micShowing)
    } else {
        null
    }
    // Keyed on pending, so the effect reruns when the candidate changes, for example from null to
    // a hint when hasMessage flips. The persistence write and the state changes stay out of
    // composition.
    LaunchedEffect(pending) {
        if (pending != null && admitted == null) {
            FirstHints.markSeen(ctx, pending)
            admitted = pending
            FirstHints.active = pending
        }
    }
    // The Unit key registers this once per slot. Leaving composition clears the shared active
    // hint, so no removed slot leaves it set.
    DisposableEffect(Unit) {
        onDispose { FirstHints.active = null }
    }

    // Visible only while the admitted hint is still the active one and its rule
    // applies; once dismissed, it is not admitted again in this slot.
    val shown = admitted?.takeIf { it == FirstHints.active }
    val reduced = rememberReducedMotion()
    // applies is checked on every recomposition. The callout hides while its condition fails, for
    // example when micShowing changes, and returns if the condition holds again while the hint is
    // still active.
    val visible = shown != null && FirstHintRules.applies(shown, hasMessage, micShowing)

    AnimatedVisibility(
        visible = visible,
        enter = if (reduced) EnterTransition.None else {
            // The lambda gets the full height, so a 60px callout starts 20px below its place and
            // slides up.
            fadeIn(tween(220)) + slideInVertically(tween(220)) { it / 3 }
        },
        exit = if (reduced) ExitTransition.None else fadeOut(tween(150)),
    ) {
        // Reads admitted rather than shown, so the content is still drawn during the exit fade
        // after active becomes null.
        admitted?.let { FirstHintCallout(it, onDismiss = { FirstHints.active = null }) }
    }
}

@Composable
private fun FirstHintCallout(hint: FirstHint, onDismiss: () -> Unit) {
    val c = CherAmi.colors
    val text = stringResource(
        when (hint) {
            FirstHint.LONG_PRESS -> R.string.hint_long_press
            FirstHint.SWIPE_REPLY -> R.string.hint_swipe_reply
            FirstHint.HOLD_MIC -> R.string.hint_hold_mic
        },
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(14.dp),
        color = c.raised,
        contentColor = c.text,
        tonalElevation = 0.dp,
        shadowElevation = if (c.light) 2.dp else 0.dp,
        border = BorderStroke(1.dp, c.hairline),
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = c.text,
                fontSize = AppType.bodyMedium,
            )
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.main_got_it), color = c.primary)
            }
        }
    }
}
