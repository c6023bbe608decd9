package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette

/**
 * Effect picker: a live preview bubble above one row per MessageEffect entry. The caller owns tick
 * and current; tapping a row writes both back to it.
 */
@Composable
private fun effectPickerContent(
    previewDesc: String,
    reduce: Boolean,
    tick: MutableState<Long>,
    current: MutableState<MessageEffect>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // Live preview: a stand-in bubble with either a static badge (reduced motion)
        // or the animated effect canvas on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MidnightPalette.night)
                .semantics { contentDescription = previewDesc },
            contentAlignment = Alignment.Center,
        ) {
            val settle = remember { Animatable(1f) }
            // Keyed on tick as well as current, so tapping the already selected row still replays
            // the preview even though current does not change.
            LaunchedEffect(tick.value, current.value) {
                // Reduced motion shows the settled bubble; otherwise the preview replays from the start.
                if (reduce) {
                    settle.snapTo(1f)
                } else {
                    // Snapping to 0f first makes every replay start from the beginning, even when
                    // a previous run was cut off partway.
                    settle.snapTo(0f)
                    settle.animateTo(1f)
                }
            }
            Text(
                text = stringResource(R.string.compose_your_message),
                modifier = Modifier
                    .then(previewBubble(Modifier, current.value, settle.value))
                    .clip(RoundedCornerShape(14.dp))
                    .background(MidnightPalette.indigo)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
            )
            if (reduce) {
                StaticEffectBadge(current.value, Modifier.align(Alignment.BottomCenter).padding(8.dp))
            } else {
                EffectCanvas(current.value, Modifier.fillMaxSize(), tick.value)
            }
        }
        MessageEffect.entries.forEach { effect ->
            val selected = effect == current.value
            // Resolved here because stringResource is composable and cannot be called inside the
            // click lambda.
            val onClickLabel = stringResource(R.string.compose_effect_preview, effectLabel(effect))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                    )
                    .clickable(onClickLabel = onClickLabel) {
                        current.value = effect
                        tick.value += 1 // replay the preview for the newly picked effect
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(effect.emoji, style = AppType.titleMedium)
                // The two leading spaces separate the label from the emoji.
                Text("  " + effectLabel(effect), style = AppType.bodyMedium)
            }
        }
        Text(
            stringResource(R.string.compose_effect_plays_once),
            style = AppType.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun previewBubble(base: Modifier, effect: MessageEffect, settle: Float): Modifier =
    base.graphicsLayer { applyBubbleEffect(effect, if (settle >= 1f) -1f else settle) }
