/*
 * Renders identity-verification progress as a shield emblem, a summary row and a details dialog,
 * all driven by an IdentityShieldState. The emblem draws in a 100×100 design space scaled to its
 * canvas: five ring arcs and a liquid fill track a 0–5 point value, with a halo, a check badge and
 * a one-time light sheen once the state is complete. The summary receives its state as a
 * parameter, while the dialog reads it from LocalIdentityShield. The dialog either lists the
 * current credential checks or steps a local preview counter through six stages and feeds it to
 * the same emblem. reduceMotion and highContrast from LocalAppearancePreferences change the
 * animation and stroke choices.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.proofs.AssuranceLevel
import com.renvotro.midnightmessenger.proofs.CredentialHealth
import com.renvotro.midnightmessenger.proofs.IdentityShieldState
import com.renvotro.midnightmessenger.proofs.VerificationConnection

/**
 * Holds the shield state for the dialog to read. Without a provider it falls back to
 * IdentityShieldState.notConnected(). Because it is a static local, providing a new value
 * recomposes the whole subtree below the provider.
 */
val LocalIdentityShield = staticCompositionLocalOf { IdentityShieldState.notConnected() }

/**
 * Its default is a no-op () -> Unit, so reading it without a provider does nothing when invoked.
 */
val LocalOpenVerification = staticCompositionLocalOf { {} }

/**
 * The points value is clamped to 0..4 unless complete is true, so the fifth segment and the full
 * fill appear only for a complete state. The description becomes the canvas's accessibility text.
 */
@Composable
fun IdentityShieldEmblem(
    points: Int,
    complete: Boolean,
    modifier: Modifier = Modifier,
    description: String,
) {
    // For example, points=5 with complete=false gives 4f, points=7 with complete=true gives 5f,
    // and -2 gives 0f.
    val targetPoints = points.coerceIn(0, if (complete) 5 else 4).toFloat()
    // Seeded with the first target, so the initial composition shows that fill at once without
    // animating. Later changes to the target go through the effect below.
    val animatedPoints = remember { Animatable(targetPoints) }
    // A value of 1f means "no sheen". The sheen is drawn only while this value is below 1.
    val completionSheen = remember { Animatable(1f) }
    val reduceMotion = LocalAppearancePreferences.current.reduceMotion
    val highContrast = LocalAppearancePreferences.current.highContrast
    // Increases animate over 1400 ms, while decreases, or any change under reduce motion, jump at
    // once. A new target restarts the effect and cancels any animation still running.
    LaunchedEffect(targetPoints, reduceMotion) {
        if (reduceMotion || targetPoints <= animatedPoints.value) {
            animatedPoints.snapTo(targetPoints)
        } else {
            animatedPoints.animateTo(targetPoints, tween(1400))
        }
    }
    // Remembers the last seen complete value so the sheen runs only on a false→true change. A
    // shield that is already complete when first shown starts with previousComplete true and shows
    // no sheen.
    var previousComplete by remember { mutableStateOf(complete) }
    LaunchedEffect(complete, reduceMotion) {
        val justCompleted = complete && !previousComplete
        previousComplete = complete
        if (!justCompleted || reduceMotion) {
            completionSheen.snapTo(1f)
            return@LaunchedEffect
        }
        // The effect suspends until the fill animation passes 4.99, so the sheen follows the fill
        // instead of running alongside it. If the fill is already at 5, first() returns at once.
        // If complete or reduceMotion changes first, the wait is cancelled.
        completionSheen.snapTo(0f)
        // Start the sheen once the fill has reached the top.
        snapshotFlow { animatedPoints.value }
            .first { it >= 4.99f }
        completionSheen.animateTo(1f, tween(1900))
    }
    val colors = MaterialTheme.colorScheme
    val primary = colors.primary
    val track = colors.surfaceVariant
    val accent = colors.primaryContainer
    // High contrast swaps in the stronger outline colour for the unfilled ring arcs.
    val outline = if (highContrast) {
        colors.outline
    } else {
        colors.outlineVariant
    }
    // The path coordinates are in the 100×100 design space. They are constant, so remember has no
    // keys and parses them once per emblem instance.
    val shield = remember {
        PathParser()
            .parsePathString(
                "M50 16 L76 26 L76 46 C76 64 65 76 50 84 C44 81 38 77 34 72 " +
                    "L23 77 L26 63 C23 57 24 51 24 46 L24 26 Z",
            ).toPath()
    }
    val person = remember {
        PathParser()
            .parsePathString(
                "M40 35 L60 35 Q66 35 66 41 L66 49 Q66 55 60 55 L50 55 " +
                    "L41 62 L41 55 L40 55 Q34 55 34 49 L34 41 Q34 35 40 35 Z",
            ).toPath()
    }
    // An open stroke for the check mark inside the badge circle centred at (77, 77).
    val check = remember {
        PathParser().parsePathString("M70 77 L75 82 L84 71").toPath()
    }
    // The gradient runs from the shield's top-left corner (24,16) to its bottom corner (76,84) in
    // design units. This only works because drawing happens inside the scale transform. It is
    // rebuilt only when the theme colours change.
    val fill = remember(primary, accent) {
        Brush.linearGradient(
            listOf(primary, accent),
            start = Offset(24f, 16f),
            end = Offset(76f, 84f),
        )
    }
    val halo = remember(primary) {
        Brush.radialGradient(
            listOf(primary.copy(alpha = 0.18f), Color.Transparent),
            center = Offset(50f, 50f),
            radius = 50f,
        )
    }
    Canvas(
        modifier
            .semantics { contentDescription = description },
    ) {
        // Maps design units to pixels with a pivot at the origin. A non-square canvas stretches
        // the drawing, because x and y are scaled separately.
        withTransform({ scale(size.width / 100f, size.height / 100f, pivot = Offset.Zero) }) {
            // Clamping to the current target hides a higher stale value during the frame before
            // the effect snaps down after a decrease.
            val value = animatedPoints.value.coerceIn(0f, targetPoints)
            // Requires the animated fill to reach the top as well, so the halo and badge appear
            // only after the rise finishes.
            val isDone = complete && value >= 4.99f
            if (isDone && !highContrast) {
                drawCircle(halo, radius = 50f, center = Offset(50f, 50f))
            }
            // The five arcs start 72° apart and each sweeps 58°, leaving 14° gaps. Angles run
            // clockwise from 3 o'clock, so arc 0 covers -84° to -26°, just right of 12 o'clock.
            repeat(5) { index ->
                val start = -84f + index * 72f
                drawArc(
                    color = outline,
                    startAngle = start,
                    sweepAngle = 58f,
                    useCenter = false,
                    topLeft = Offset(5f, 5f),
                    size = Size(90f, 90f),
                    style = Stroke(2.5f, cap = StrokeCap.Round),
                )
                // For example, a value of 2.5 fully fills arcs 0 and 1, fills arc 2 to 29°, and
                // leaves arcs 3 and 4 empty.
                val depth = (value - index).coerceIn(0f, 1f)
                if (depth > 0f) {
                    drawArc(
                        color = primary,
                        startAngle = start,
                        sweepAngle = 58f * depth,
                        useCenter = false,
                        topLeft = Offset(5f, 5f),
                        size = Size(90f, 90f),
                        style = Stroke(3f, cap = StrokeCap.Round),
                    )
                }
            }
            // The track colour fills the whole shield first, so the unfilled part stays visible
            // under the liquid.
            drawPath(shield, track)
            clipPath(shield) {
                // The value 68 is the shield's height from y=16 to y=84, and the rectangle grows
                // upward from y=84. A value of 2.5 gives 34 units, so the liquid top sits at y=50.
                // The rectangle is wider than the shield (x 20–80 against 24–76), and the clip
                // trims it.
                val liquidHeight = 68f * (value / 5f)
                if (value > 0f) {
                    drawRect(
                        fill,
                        topLeft = Offset(20f, 84f - liquidHeight),
                        size = Size(60f, liquidHeight),
                    )
                }
                // As the sheen goes from 0 to 1, x moves from -30 to 130, sweeping the slanted
                // band fully across the clipped shield.
                if (isDone && completionSheen.value < 1f && !reduceMotion) {
                    val x = -30f + completionSheen.value * 160f
                    drawLine(
                        Color.White.copy(alpha = 0.22f),
                        Offset(x, 10f),
                        Offset(x + 35f, 90f),
                        strokeWidth = 8f,
                    )
                }
            }
            // The border turns primary as soon as there is any fill.
            drawPath(
                shield,
                if (value > 0f) primary else colors.onSurfaceVariant,
                style = Stroke(
                    if (highContrast) 2.6f else 1.7f,
                ),
            )
            // This disc is painted over the fill so the figure strokes stay readable on top of it.
            drawCircle(
                track,
                radius = 15f,
                center = Offset(50f, 47f),
            )
            drawPath(
                person,
                colors.onSurface,
                style = Stroke(2.4f, cap = StrokeCap.Round),
            )
            drawLine(
                colors.onSurface,
                Offset(41f, 45f),
                Offset(48f, 45f),
                strokeWidth = 2.8f,
                cap = StrokeCap.Round,
            )
            drawCircle(colors.onSurface, 1.5f, Offset(56f, 45f))
            // The background-coloured disc is 2.5 units larger than the primary disc, which leaves
            // a ring that separates the badge from the ring arcs. The check is stroked in the
            // background colour.
            if (isDone) {
                drawCircle(colors.background, radius = 14f, center = Offset(77f, 77f))
                drawCircle(primary, radius = 11.5f, center = Offset(77f, 77f))
                drawPath(
                    check,
                    colors.background,
                    style = Stroke(3f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/** Plain-text status label for a credential. */
fun credentialStatusLabel(health: CredentialHealth): String = when (health) {
    // Handles the same five cases as credentialStatusLabelRes, but with fixed English text instead
    // of localized resources.
    CredentialHealth.ACTIVE -> "Verified"
    CredentialHealth.RENEW_SOON -> "Verified · Renew soon"
    CredentialHealth.EXPIRED -> "Expired · Renew"
    CredentialHealth.REVOKED -> "No longer verified"
    CredentialHealth.NOT_VERIFIED -> "Not verified"
}

/**
 * The when expression must be exhaustive, so adding a CredentialHealth value will not compile
 * until it is mapped here.
 */
fun credentialStatusLabelRes(health: CredentialHealth): Int = when (health) {
    CredentialHealth.ACTIVE -> R.string.you_cred_verified
    CredentialHealth.RENEW_SOON -> R.string.you_cred_renew_soon
    CredentialHealth.EXPIRED -> R.string.you_cred_expired
    CredentialHealth.REVOKED -> R.string.you_cred_revoked
    CredentialHealth.NOT_VERIFIED -> R.string.you_cred_not_verified
}

/**
 * Emits the Row and the TextButton as siblings with no wrapping container, so their layout depends
 * on the caller's parent. The state title doubles as the emblem's accessibility description.
 */
@Composable
fun IdentityShieldSummary(
    state: IdentityShieldState,
    onOpen: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IdentityShieldEmblem(
            state.points,
            state.complete,
            Modifier.size(64.dp),
            state.title,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(state.title, fontWeight = FontWeight.SemiBold)
            Text(
                state.nextStep,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
    // Only reports the tap through onOpen. Showing the details is left to the caller.
    TextButton(onClick = onOpen, Modifier.fillMaxWidth()) { Text("View details") }
}

/**
 * Reads its state from LocalIdentityShield, not from a parameter. previewing switches the whole
 * body between the live status and the stage preview.
 */
@Composable
fun IdentityShieldDialog(onClose: () -> Unit) {
    val state = LocalIdentityShield.current
    // The preview flags live only as long as the dialog is composed, so reopening the dialog
    // starts on the live status again.
    var previewing by remember { mutableStateOf(false) }
    var previewStep by remember { mutableStateOf(0) }
    // The six titles are indexed by previewStep, which the Back and Next bounds keep within 0..5.
    val stageTitles = listOf(
        stringResource(R.string.you_shield_preview_start),
        stringResource(R.string.you_shield_level1),
        stringResource(R.string.you_shield_level2),
        stringResource(R.string.you_shield_level3_gov),
        stringResource(R.string.you_shield_preview_photo),
        stringResource(R.string.you_shield_preview_complete),
    )
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Close") } },
        dismissButton = {
            if (previewing) {
                TextButton({ previewing = false }) { Text("Your status") }
            }
        },
        title = {
            Text(
                stringResource(
                    if (previewing) R.string.you_shield_preview_title
                    else R.string.you_shield_title,
                ),
            )
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (previewing) {
                    Text(
                        stringResource(R.string.you_shield_preview_only),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = AppType.labelMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The preview reaches 5 points only at step 5, the one step where complete is
                // true. Lower steps pass their step number directly, which the emblem's 0..4 clamp
                // leaves unchanged.
                IdentityShieldEmblem(
                    points = if (previewing) previewStep else state.points,
                    complete = if (previewing) previewStep == 5 else state.complete,
                    modifier = Modifier.size(132.dp),
                    description = if (previewing) {
                        stringResource(
                            R.string.you_shield_design_preview,
                            stageTitles[previewStep],
                        )
                    } else {
                        state.title
                    },
                )
                Text(
                    text = if (previewing) stageTitles[previewStep] else state.title,
                    fontWeight = FontWeight.SemiBold,
                )
                if (previewing) {
                    Text(
                        stringResource(R.string.you_shield_preview_watch),
                        fontSize = AppType.bodySmall,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Back is disabled at 0 and Next at 5, which keeps
                        // stageTitles[previewStep] in range.
                        OutlinedButton(
                            onClick = { previewStep -= 1 },
                            enabled = previewStep > 0,
                            modifier = Modifier.weight(1f),
                        ) { Text("Back") }
                        MidnightButton(
                            onClick = { previewStep += 1 },
                            enabled = previewStep < 5,
                            modifier = Modifier.weight(1f),
                        ) { Text("Next") }
                    }
                    // Jumping from below 5 to 5 animates the fill and triggers the sheen, because
                    // complete changes from false to true. Jumping from 5 back to 0 snaps the fill
                    // down.
                    TextButton(onClick = { previewStep = if (previewStep == 5) 0 else 5 }) {
                        Text(
                            stringResource(
                                if (previewStep == 5) R.string.you_shield_restart
                                else R.string.you_shield_show_finished,
                            ),
                        )
                    }
                    Text(
                        stringResource(R.string.you_shield_example_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                } else {
                    Text(state.nextStep, fontSize = AppType.bodySmall)
                    // The provider note is shown only when no verification connection exists.
                    if (
                        state.connection ==
                        VerificationConnection.NOT_CONNECTED
                    ) {
                        Text(
                            stringResource(R.string.you_shield_provider_dev),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppType.labelMedium,
                        )
                    }
                    // The check is filled whenever any trust level is set. A null level is
                    // labelled as not verified.
                    ShieldCheckRow(
                        stringResource(R.string.you_shield_trust_level),
                        when (state.trustLevel) {
                            null -> stringResource(R.string.you_cred_not_verified)
                            AssuranceLevel.COMMUNITY -> stringResource(R.string.you_shield_level1)
                            AssuranceLevel.ORGANIZATION -> stringResource(R.string.you_shield_level2)
                            AssuranceLevel.CERTIFIED_ID ->
                                stringResource(R.string.you_shield_level3_certified)
                        },
                        state.trustLevel != null,
                    )
                    // The label comes from credentialStatusLabelRes, while the check state is
                    // whatever IdentityShieldState.current returns for that health.
                    ShieldCheckRow(
                        stringResource(R.string.you_shield_photo),
                        stringResource(credentialStatusLabelRes(state.photo)),
                        IdentityShieldState.current(state.photo),
                    )
                    ShieldCheckRow(
                        stringResource(R.string.you_shield_private_adult),
                        stringResource(credentialStatusLabelRes(state.adult)),
                        IdentityShieldState.current(state.adult),
                    )
                    ShieldCheckRow(
                        stringResource(R.string.you_shield_gov_id),
                        stringResource(credentialStatusLabelRes(state.governmentId)),
                        IdentityShieldState.current(state.governmentId),
                    )
                    Text(
                        stringResource(R.string.you_shield_finished_means),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                    Text(
                        stringResource(R.string.you_shield_optional_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                    // The step is reset before switching modes, so every preview starts from an
                    // empty shield.
                    TextButton(
                        onClick = {
                            previewStep = 0
                            previewing = true
                        },
                    ) { Text(stringResource(R.string.you_shield_preview)) }
                }
            }
        },
    )
}

/**
 * Passing a null contentDescription makes the icon decorative, so accessibility services read only
 * the label and detail text. complete chooses between the filled check and the empty circle.
 */
@Composable
private fun ShieldCheckRow(
    label: String,
    detail: String,
    complete: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (complete) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}
