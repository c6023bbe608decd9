/*
 * Renders a settings card for the on-device writing-style feature, reading and changing its state
 * through AndroidWritingStyleStore. The store's state is collected as Compose state, so any change
 * from the toggle, the Reset button or elsewhere recomposes the card. The toggle calls setEnabled
 * and Reset calls reset, and the card keeps no state of its own. The progress line, sample count
 * and reset controls appear only while learning is enabled, but a store error is shown in every
 * state.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.ai.AndroidWritingStyleStore

@Composable
fun AiPersonalizationCard() {
    val context = LocalContext.current
    // Keyed on the context, so get runs again only when the context changes, not on every
    // recomposition.
    val writingStore = remember(context) { AndroidWritingStyleStore.get(context) }
    // Subscribes to the store's state, so each new value it emits recomposes this card.
    val writingState by writingStore.state.collectAsState()
    val colorScheme = MaterialTheme.colorScheme
    val appearance = LocalAppearancePreferences.current
    // The outline border is drawn only in high-contrast mode; otherwise the card is set apart by
    // its surface colour alone.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 6.dp),
        shape = midnightShape(18.dp),
        color = colorScheme.surface,
        border = if (appearance.highContrast) BorderStroke(1.dp, colorScheme.outline) else null,
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative, so it has no content description; the lock icon at the end carries
                // the spoken label.
                Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives this column the leftover row width, which pushes the lock icon
                // to the far end.
                Column(Modifier.weight(1f)) {
                    Text("My AI writing style", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (writingState.enabled) "Learning privately on this phone" else "Off until you turn it on",
                        color = colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    Icons.Default.Lock,
                    contentDescription = "Stored privately",
                    tint = colorScheme.primary,
                )
            }
            PreferenceToggle(
                title = "Learn my style",
                detail = "Uses only messages I send; stores patterns, never message copies",
                checked = writingState.enabled,
                onCheckedChange = { writingStore.setEnabled(it) },
            )
            Text(
                "Tip: tap an incoming message, then Reply ideas for editable suggestions created on this phone.",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (writingState.enabled) {
                // Ten sent messages are needed before the style profile is used
                val remaining = (10 - writingState.profile.sampleCount).coerceAtLeast(0)
                // Whether the profile is ready comes from the profile itself, not from the count
                // above. The count is clamped at zero, so 7 samples gives 3 and 12 gives 0.
                val status = if (writingState.profile.ready) {
                    "Your style: ${writingState.profile.writingLength()} · ${writingState.profile.expression()}"
                } else {
                    // Singular only when exactly one remains: 1 gives "1 more sent message", while
                    // 3 gives "3 more sent messages".
                    val word = if (remaining == 1) "message" else "messages"
                    "$remaining more sent $word to personalize suggestions"
                }
                Text(status, color = colorScheme.primary)
                Text(
                    "${writingState.profile.sampleCount} writing samples · 0 messages stored",
                    color = colorScheme.onSurfaceVariant,
                )
                OutlinedButton(
                    onClick = writingStore::reset,
                    enabled = writingState.profile.sampleCount > 0,
                ) { Text("Reset") }
            }
            // Placed outside the enabled block, so a store error shows whether or not learning is
            // on.
            writingState.error?.let { Text(it, color = colorScheme.error) }
        }
    }
}
