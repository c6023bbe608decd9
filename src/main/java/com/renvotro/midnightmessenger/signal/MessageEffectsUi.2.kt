package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import kotlinx.coroutines.delay

@Composable
fun EffectOverlay(modifier: Modifier = Modifier) {
    // With no active effect, nothing is drawn and no timer starts.
    val active = EffectStage.active ?: return
    // Keyed on the effect id, so a newer effect cancels this timer and starts its own, while
    // recomposing with the same id keeps the running timer.
    LaunchedEffect(active.id) {
        // Animated effects stay for 2.8 s and the static badge for 1.6 s.
        delay(if (active.animated) 2_800 else 1_600)
        // Passes the id this timer was started for, not whatever effect is active when the delay
        // ends.
        EffectStage.finish(active.id)
    }
    val label = stringResource(R.string.compose_effect_desc, effectLabel(active.effect))
    Box(
        modifier = modifier
            .fillMaxSize()
            // The effect is announced politely to accessibility services.
            .semantics { liveRegion = LiveRegionMode.Polite; contentDescription = label },
        contentAlignment = Alignment.TopStart,
    ) {
        if (active.animated) {
            EffectCanvas(active.effect, Modifier.fillMaxSize(), active.id)
        } else {
            // Not animated: show a static badge instead.
            StaticEffectBadge(active.effect, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
fun StaticEffectBadge(effect: MessageEffect, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MidnightPalette.deep.copy(alpha = 0.88f))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text("✨ ${effect.emoji} ${effectLabel(effect)}", color = MidnightPalette.ice, style = AppType.bodyLarge)
    }
}
