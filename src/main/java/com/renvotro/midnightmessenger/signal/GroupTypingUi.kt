package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.GroupTypingLine
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LittleMomentsPolicy
import com.renvotro.midnightmessenger.ui.rememberLittleMoments
import kotlinx.coroutines.delay

/**
 * Inline row announcing who in a group is typing and which hosts are thinking.
 * Respects reduced-motion: dots still render statically (no bouncing).
 */
@Composable
fun GroupTypingRow(
    groupId: String,
    revision: Int,
    nameOf: (String) -> String,
) {
    // The counter is keyed on groupId, so switching groups restarts it at 0 alongside the new
    // ticker effect.
    var tick by remember(groupId) { mutableStateOf(0) }
    // Ticks once a second so the line below is re-read even when revision does not change. The
    // loop is cancelled when groupId changes or the row leaves composition.
    LaunchedEffect(groupId) {
        while (true) {
            delay(1_000L)
            tick++
        }
    }
    // Recomputed whenever groupId, revision or tick changes. A null line renders nothing at all,
    // not even the row or its live region.
    val line = remember(groupId, revision, tick) {
        SignalMessaging.groupTypingLine(groupId)
    } ?: return

    // Identify the thinking host by name when we can; otherwise fall back
    // to the generic thinking string.
    val hostKey: String? = (line as? GroupTypingLine.Line.Thinking)
        ?.accountId?.takeIf { SignalMessaging.isAiHost(it) }
    // This is null unless the line is Thinking and its account is an AI host. Typing, Several and
    // non-host thinking all use the plain label.
    val hostName: String? = hostKey?.let { nameOf(it) }
    val label = when (line) {
        is GroupTypingLine.Line.Thinking ->
            hostName?.let { hostThinkingLabel(it) }
                ?: stringResource(R.string.chat_group_thinking, nameOf(line.accountId))
        is GroupTypingLine.Line.Typing -> stringResource(R.string.chat_group_typing_one, nameOf(line.accountId))
        is GroupTypingLine.Line.Several -> stringResource(R.string.chat_group_typing_several)
    }
    // Split the thinking template around the name so the trailing tail
    // wraps together under a long name.
    val namedSpan: Pair<String, String>? =
        // Wrap cue uses a neutral placeholder — the real name stays in hostName.
        if (hostName != null) aroundName(stringResource(R.string.chat_group_thinking, "\uE000")) else null
    // One live region for the whole announcement: the inner content clears its
    // own semantics so the row's description is announced once.
    Row(
        modifier = Modifier
            .padding(start = 4.dp, top = 2.dp, bottom = 4.dp)
            .semantics { liveRegion = LiveRegionMode.Polite; contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clearAndSetSemantics { } // bubble conveys meaning visually; row announces
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            TypingDots()
        }
        Spacer(Modifier.width(8.dp))
        // Both values are required because aroundName may still return null. In that case the
        // plain label text is shown instead of the split layout.
        if (hostName != null && namedSpan != null) {
            // The host name is rendered by HostNameLine with the tail wrapped below;
            // weight(1f, fill = false) lets it shrink to the available width.
            val on = MaterialTheme.colorScheme.onSurfaceVariant
            val style = TextStyle(fontSize = AppType.bodySmall)
            // Semantics are cleared here as well, so the name is announced once through the row's
            // contentDescription and not read again.
            HostNameLine(
                displayName = hostName,
                style = style,
                color = on,
                secondary = on,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .clearAndSetSemantics { },
                wrap = HostNameWrap.TAIL_BELOW,
                lead = namedSpan.first,
                tail = namedSpan.second,
                nameWeight = FontWeight.SemiBold,
            )
        } else {
            Text(
                text = label,
                modifier = Modifier.clearAndSetSemantics { },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
        }
    }
}

/**
 * Three-dot "typing" indicator.
 *
 * One shared timeline is animated linearly from 0 to 6000 ms; each dot's
 * alpha and lift come from LittleMomentsPolicy.dotPhase for its index.
 *
 * Reduced motion: static dots, no animation.
 */
@Composable
fun TypingDots(color: Color = MaterialTheme.colorScheme.primary) {
    val littleMoments = rememberLittleMoments()
    val dotsMove = LittleMomentsPolicy.dotsMove(littleMoments)
    val lift = LittleMomentsPolicy.dotsLiftDp(littleMoments)
    // One shared timeline keeps the dots coherent with each other.
    val elapsed = remember { Animatable(0f) }
    // Keyed on dotsMove, so turning motion off cancels the animation. elapsed is remembered
    // without a key, so turning motion back on animates from its current value, not from 0.
    LaunchedEffect(dotsMove) {
        if (dotsMove) {
            elapsed.animateTo(
                6000f,
                animationSpec = tween(
                    durationMillis = 6000,
                    easing = LinearEasing,
                ),
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!dotsMove) {
            // Static dots use a fixed alpha of 0.6 with no lift, so they read as present but idle.
            repeat(3) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .alpha(0.6f)
                        .background(color, CircleShape),
                )
            }
        } else {
            repeat(3) { index ->
                // Per-dot offset comes from dotPhase; translationY is derived
                // from the shared timeline.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .graphicsLayer {
                            // elapsed is read inside graphicsLayer, so each frame only updates the
                            // layer and does not recompose the Row.
                            val phase = LittleMomentsPolicy.dotPhase(elapsed.value.toLong(), index)
                            // For phase 0 this gives alpha 0.25, and for phase 1 it gives alpha
                            // 1.0.
                            alpha = 0.25f + 0.75f * phase
                            // The value is negative because screen y grows downward. At phase 1
                            // the dot sits lift dp above its resting position.
                            translationY = -lift.dp.toPx() * phase
                        }
                        .background(color, CircleShape),
                )
            }
        }
    }
}
