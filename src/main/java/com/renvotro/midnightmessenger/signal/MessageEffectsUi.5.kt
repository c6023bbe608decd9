package com.renvotro.midnightmessenger.signal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

@Composable
fun EffectPickerDialog(
    armed: MessageEffect?,
    onClose: () -> Unit,
    onPick: (MessageEffect?) -> Unit
) {
    // With nothing armed the picker starts on CONFETTI. remember has no key, so a new armed value
    // while the dialog is open doesn't reset the choice.
    var picked by remember { mutableStateOf(armed ?: MessageEffect.CONFETTI) }
    // Elapsed time lives here so the preview keeps its progress across recompositions; the
    // renderer reports it through onTick.
    var elapsed by remember { mutableStateOf(0L) }
    val reducedMotion = rememberReducedMotion()
    val context = LocalContext.current
    // Preview runs in its lighter form when motion is reduced or battery saver is on
    val saver = reducedMotion || MessageEffectSettings.batterySaver(context)
    val previewLabel = stringResource(R.string.compose_effect_preview_of, effectLabel(picked))
    com.renvotro.midnightmessenger.ui.AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onPick(picked) }) {
                Text(stringResource(R.string.compose_effect_use, effectLabel(picked)))
            }
        },
        dismissButton = {
            Row {
                // Clear only appears when an effect is armed, and onPick(null) removes it.
                if (armed != null) {
                    TextButton(onClick = { onPick(null) }) {
                        Text(stringResource(R.string.compose_effect_clear))
                    }
                }
                TextButton(onClick = onClose) { Text(stringResource(R.string.compose_cancel)) }
            }
        },
        title = { Text(stringResource(R.string.compose_effect_picker_title)) },
        text = {
            Column {
                MotionflowRenderer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp),
                    effect = picked,
                    batterySaver = saver,
                    paused = false,
                    elapsedMillis = elapsed,
                    onTick = { elapsed = it },
                    onLoop = {}
                )
                Text(
                    text = previewLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = LocalAppGlassPalette.current.textMuted
                )
                Spacer(Modifier.height(composeSpaceXs))
                // Only CONFETTI and HEARTS can be chosen here; any other effect shows only when it
                // arrives already armed.
                Row(horizontalArrangement = Arrangement.SpaceBetween) {
                    Button(
                        modifier = Modifier.semantics {
                            contentDescription = "Confetti effect: colorful celebratory particles"
                        },
                        onClick = { picked = MessageEffect.CONFETTI },
                        colors = composeGlassButtonColors(picked == MessageEffect.CONFETTI)
                    ) { Text("Confetti") }
                    Button(
                        modifier = Modifier.semantics {
                            contentDescription = "Hearts effect: warm floating hearts"
                        },
                        onClick = { picked = MessageEffect.HEARTS },
                        colors = composeGlassButtonColors(picked == MessageEffect.HEARTS)
                    ) { Text("Hearts") }
                }
            }
        }
    )
}

@Composable
fun effectLabel(effect: MessageEffect?): String = when (effect) {
    MessageEffect.CONFETTI -> stringResource(R.string.compose_effect_confetti)
    MessageEffect.HEARTS -> stringResource(R.string.compose_effect_hearts)
    MessageEffect.FIREWORKS -> stringResource(R.string.compose_effect_fireworks)
    MessageEffect.SNOWFALL -> stringResource(R.string.compose_effect_snowfall)
    MessageEffect.FLAMES -> stringResource(R.string.compose_effect_flames)
    MessageEffect.LOVE -> stringResource(R.string.compose_effect_love)
    MessageEffect.BALLOONS -> stringResource(R.string.compose_effect_balloons)
    MessageEffect.STARS -> stringResource(R.string.compose_effect_stars)
    // null is shown as the "none" label rather than failing.
    null -> stringResource(R.string.compose_effect_none)
}

class MessageEffectFxReceiver(
    context: Context,
    private val onTrigger: (EffectSpec) -> Unit
) : BroadcastReceiver() {
    /**
     * Registration is tied to the application context, not the caller's Activity, so it lasts
     * until unregister() is called.
     */
    private val appContext = context.applicationContext
    fun register() {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; ContextCompat applies the
        // flag across API levels.
        ContextCompat.registerReceiver(
            appContext,
            this,
            IntentFilter(MessageEffectsFx.ACTION_EFFECT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun unregister() {
        // unregisterReceiver throws if this receiver isn't registered, so the failure is swallowed
        // and unregister() can run twice or before register().
        runCatching { appContext.unregisterReceiver(this) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents that don't yield a spec are dropped without calling onTrigger.
        val spec = MessageEffectsFx.spec(intent) ?: return
        onTrigger(spec)
    }
}

val sigColors = SigColors
