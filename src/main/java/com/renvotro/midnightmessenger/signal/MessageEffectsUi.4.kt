package com.renvotro.midnightmessenger.signal

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.AppType

// Button that opens the effect picker, with its label, accessibility description and picker dialog.
@Composable
fun EffectPickerButton(
    enabled: Boolean,
    armed: MessageEffect?,
    onArm: (MessageEffect?) -> Unit,
) {
    // Plain remember, so an open dialog closes again after a configuration change.
    var open by remember { mutableStateOf(false) }
    val label =
        if (armed != null) {
            stringResource(R.string.compose_effect_change, effectLabel(armed))
        } else {
            stringResource(R.string.compose_effect_send_with)
        }
    // The button shows only an emoji, so this description tells screen readers whether an effect
    // is armed.
    IconButton(
        onClick = { open = true },
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
    ) {
        Text(armed?.emoji ?: "\u2728", fontSize = AppType.titleLarge)
    }
    if (open) {
        EffectPickerDialog(
            armed,
            { open = false },
            {
                // A null choice clears the armed effect; the dialog closes after the choice is
                // reported.
                onArm(it)
                open = false
            },
        )
    }
}
