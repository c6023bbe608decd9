package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.signalpilot.MessageEffectSuggestions

// Shows the armed effect as a chip, or otherwise a suggested effect for the draft
// together with a button that dismisses the suggestion.
@Composable
fun EffectComposerChips(
    draft: String,
    armed: MessageEffect?,
    onArm: (MessageEffect?) -> Unit,
) {
    val context = LocalContext.current
    // Read once and kept for as long as this composable stays in the composition, so a changed
    // setting shows only after it leaves and returns.
    val suggestionsOn = remember { MessageEffectSettings.suggestionsOn(context) }
    // The last suggestion the user dismissed; it is not offered again.
    var declined by remember { mutableStateOf<MessageEffect?>(null) }
    // Recomputed only when the draft text changes.
    val suggested = remember(draft) {
        if (suggestionsOn) MessageEffectSuggestions.suggest(draft) else null
    }
    // stringResource can only be called while composing, not inside the semantics block, so both
    // descriptions are resolved here; an empty one is never shown because its chip is not drawn
    // then.
    val armedDesc = armed?.let {
        stringResource(
            R.string.compose_effect_sending_with_desc,
            effectLabel(it),
        )
    } ?: ""
    val suggestedDesc = suggested?.let {
        stringResource(
            R.string.compose_effect_suggested_desc,
            effectLabel(it),
        )
    } ?: ""
    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
        when {
            // An armed effect hides any suggestion; tapping the chip disarms it.
            armed != null -> AssistChip(
                onClick = { onArm(null) },
                label = {
                    Text(
                        "${armed.emoji} " + stringResource(
                            R.string.compose_effect_sending_with,
                            effectLabel(armed),
                        )
                    )
                },
                modifier = Modifier.semantics { contentDescription = armedDesc },
            )
            // Only one dismissal is stored, and it outlives draft changes: dismissing one effect
            // and then another lets the first be suggested again.
            suggested != null && suggested != declined -> Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistChip(
                    onClick = { onArm(suggested) },
                    label = {
                        Text(
                            "${suggested.emoji} " + stringResource(
                                R.string.compose_effect_add,
                                effectLabel(suggested),
                            )
                        )
                    },
                    modifier = Modifier.semantics { contentDescription = suggestedDesc },
                )
                // Only hides the suggestion; nothing is armed or disarmed.
                TextButton(onClick = { declined = suggested }) {
                    Icon(Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_chip_remove))
                }
            }
        }
    }
}
