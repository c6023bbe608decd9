package com.renvotro.midnightmessenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.content.Context
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.PI
import kotlin.math.sin

/**
 * The AutoMirrored arrow flips in right-to-left layouts; the description is a string resource for
 * screen readers.
 */
private val backIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }

/**
 * "Hop privacy" — the plain-language page that shows what a loft hop reveals, to whom,
 * step by step, with a small animation per step. Motion freezes under reduced motion
 * or power saving.
 */
@Composable
fun LoftPrivacyScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Opens the extra-privacy section. Null hides its lead-in row.
     */
    onOpenExtraPrivacyTricks: (() -> Unit)? = null,
    /**
     * Supplying sectionOverride bypasses the asset load, and stillOverride pins the
     * animation phase. By default the section is loaded and animates unless the OS
     * asks for reduced motion or power saving.
     */
    sectionOverride: LoftPrivacy.Section? = null,
    stillOverride: Boolean? = null,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The asset is loaded once per context and only when no override is supplied.
    val section = sectionOverride ?: remember(context) {
        LoftPrivacy.load(context)
    }
    val reducedMotion = rememberReducedMotion()
    // Power saving is read once per context and is not re-read if the mode changes while the
    // screen is shown.
    val powerSave = remember(context) {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isPowerSaveMode == true
    }
    // A non-null stillOverride wins outright, so false animates even under reduced motion or power
    // saving.
    val still = stillOverride ?: (reducedMotion || powerSave)

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                section.title.ifBlank {
                    stringResource(R.string.loft_hop_explainer_title)
                },
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // With no steps, only the message is shown. The intro, status, table, extra-privacy row
        // and footer are all skipped.
        if (section.steps.isEmpty()) {
            Text(
                stringResource(R.string.loft_privacy_unavailable),
                modifier = Modifier.padding(18.dp),
                color = CherAmi.colors.muted,
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(
                    horizontal = 18.dp,
                    vertical = 8.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(section.intro, style = MaterialTheme.typography.bodyLarge)
                }
                item {
                    Card(accent = CherAmi.colors.brass) {
                        Text(
                            section.status,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Step ids must be unique within the section, because LazyColumn rejects duplicate
                // keys. The displayed number is 1-based.
                itemsIndexed(section.steps, key = { _, step -> step.id }) { index, step ->
                    StepCard(step, index + 1, section.steps.size, still)
                }
                section.table?.let { table -> item { WhoSeesWhat(table) } }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (section.scope.isNotBlank()) {
                            Text(section.scope, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (section.needs.isNotBlank()) {
                            Text(
                                section.needs,
                                color = CherAmi.colors.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Entry to the extra-privacy section, shown only when the section has
                // one and a handler is given.
                if (section.more != null && onOpenExtraPrivacyTricks != null) {
                    item {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    role = Role.Button,
                                    onClick = onOpenExtraPrivacyTricks,
                                ),
                            shape = midnightShape(16.dp),
                            color = CherAmi.colors.surface,
                            border = BorderStroke(
                                1.dp,
                                CherAmi.colors.airmail.copy(alpha = 0.45f),
                            ),
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        section.more.title,
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    if (section.more.body.isNotBlank()) {
                                        Text(
                                            section.more.body,
                                            color = CherAmi.colors.muted,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    contentDescription = null,
                                    tint = CherAmi.colors.muted,
                                )
                            }
                        }
                    }
                }
                item {
                    Column(
                        modifier = Modifier.padding(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (section.coming.isNotBlank()) {
                            Text(
                                section.coming,
                                color = CherAmi.colors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (section.footer.isNotBlank()) {
                            Text(
                                section.footer,
                                color = CherAmi.colors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Card(
    accent: Color? = null,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = midnightShape(16.dp),
        color = CherAmi.colors.surface,
        border = BorderStroke(1.dp, accent?.copy(alpha = 0.45f) ?: CherAmi.colors.hairline),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            content()
        }
    }
}

@Composable
internal fun StepCard(step: LoftPrivacy.Step, number: Int, total: Int, still: Boolean) {
    Card {
        StepArt(step.art, still, modifier = Modifier.fillMaxWidth().height(96.dp))
        Text(
            stringResource(R.string.loft_privacy_step, number, total),
            color = CherAmi.colors.brass,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            step.title,
            modifier = Modifier.semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(step.body, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun WhoSeesWhat(table: LoftPrivacy.Table) {
    Card(accent = CherAmi.colors.airmail) {
        Text(
            table.title,
            modifier = Modifier.semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (table.subtitle.isNotBlank()) {
            Text(
                table.subtitle,
                color = CherAmi.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        table.rows.forEachIndexed { index, row ->
            if (index > 0) HorizontalDivider(color = CherAmi.colors.hairline)
            Column(
                // One merged accessibility announcement per row.
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) { },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    row.label,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                listOf(
                    table.ipLabel to row.ip,
                    table.whoLabel to row.who,
                    table.whatLabel to row.what,
                ).forEach { (label, value) ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The chip shows the display word from table.word, while the colour comes
                        // from the raw value.
                        ValueChip(table.word(value), value)
                    }
                }
                if (row.note.isNotBlank()) {
                    Text(
                        row.note,
                        color = CherAmi.colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun ValueChip(word: String, value: String) {
    // Only the raw codes "yes" and "partly" get the wax and brass colours. Any other value,
    // including an unknown one, is drawn in the success colour.
    val color = when (value) {
        "yes" -> CherAmi.colors.wax
        "partly" -> CherAmi.colors.brass
        else -> CherAmi.colors.success
    }
    Surface(
        shape = midnightShape(20.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        Text(
            word,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * An animation clock in seconds that only advances while the lifecycle is RESUMED.
 * [still] pins it to [stillAt].
 */
@Composable
private fun rememberStepSeconds(still: Boolean, stillAt: Float): Float {
    var seconds by remember { mutableFloatStateOf(stillAt) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on still and lifecycle. Turning still on cancels the running frame loop and pins the
    // clock, and turning it off restarts the loop from the pinned value.
    LaunchedEffect(still, lifecycle) {
        if (still) {
            seconds = stillAt
            return@LaunchedEffect
        }
        // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and runs it
        // again on resume. Each run re-reads the baseline frame, so paused time is never added.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Advance by the time between frames, so pauses do not cause a jump.
            var last = withFrameNanos { it }
            while (true) {
                withFrameNanos { now ->
                    seconds += (now - last) / 1_000_000_000f
                    last = now
                }
            }
        }
    }
    return seconds
}

/** Clock value, per art, used when motion is still. */
private val STILL_AT = mapOf(
    "letter" to 1.6f,
    "envelope" to 2.2f,
    "firstLoft" to 1.5f,
    "homeLoft" to 1.5f,
    "tor" to 1.9f,
)

/**
 * The colors the step art draws with, read from [CherAmi.colors] and [SealColors] at
 * composition so the drawing code only takes plain values.
 */
/**
 * The animated art for one step. Under RTL the Canvas is mirrored horizontally so the
 * ride reads leading to trailing.
 */
@Composable
private fun StepArt(art: String, still: Boolean, modifier: Modifier) {
    val colors = CherAmi.colors
    // Every art name a step can carry must have a STILL_AT entry, because getValue throws for a
    // missing key. drawArt would otherwise just draw nothing for an unknown name.
    val t = rememberStepSeconds(still, STILL_AT.getValue(art))
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val palette = ArtPalette(
        ink = colors.text,
        muted = colors.muted,
        paper = colors.surface,
        brass = colors.brass,
        airmail = colors.airmail,
        primary = colors.primary,
        letter = SealColors.mark,
        seal = SealColors.seal,
        rim = SealColors.rim,
    )
    // The art is decorative, so all of its semantics are cleared and screen readers skip it.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        // Mirroring around the centre keeps the drawing in place while flipping its direction.
        if (rtl) withTransform({ scale(-1f, 1f, center) }) {
            drawArt(art, t, palette)
        } else drawArt(art, t, palette)
    }
}

private fun DrawScope.drawArt(art: String, t: Float, p: ArtPalette) {
    when (art) {
        "letter" -> drawLetterStep(t, p)
        "envelope" -> drawEnvelopeStep(t, p)
        "firstLoft" -> drawFirstLoftStep(t, p)
        "homeLoft" -> drawHomeLoftStep(t, p)
        "tor" -> drawTorStep(t, p)
    }
}

private fun DrawScope.envelope(
    c: Offset, w: Float, pal: ArtPalette,
    sealScale: Float = 1f, returnAddress: Float = 0f, blankCorner: Boolean = false,
) {
    // The height is 62% of the width, so a 100 px envelope is 62 px tall.
    val h = w * 0.62f
    val tl = Offset(c.x - w / 2, c.y - h / 2)
    val sw = 1.4.dp.toPx()
    drawRect(pal.letter, tl, Size(w, h))
    drawRect(pal.ink, tl, Size(w, h), style = Stroke(sw))
    // The flap tip and the seal sit 8% of the height below centre.
    val flap = h * 0.08f
    drawLine(pal.ink, tl, Offset(c.x, c.y + flap), sw)
    drawLine(pal.ink, Offset(tl.x + w, tl.y), Offset(c.x, c.y + flap), sw)
    if (blankCorner || returnAddress > 0f) {
        val boxW = w * 0.3f
        val boxH = h * 0.24f
        // The box starts 6% in from the left and 62% down, and measures 30% by 24%. For a 100 × 62
        // envelope that is (6, 38.4), 30 × 14.9, ending at 53.3, inside the 62 px edge.
        val box = Offset(tl.x + w * 0.06f, tl.y + h * 0.62f)
        if (blankCorner) drawRect(
            pal.muted.copy(alpha = 0.7f), box, Size(boxW, boxH),
            style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 2.dp.toPx())
                ),
            ),
        )
        // returnAddress doubles as the line alpha, and 0 skips the lines. There are two lines, at
        // 35% and 75% of the box height, ending at 90% and 65% of the box width.
        if (returnAddress > 0f) for (i in 0..1) {
            val y = box.y + boxH * (0.35f + 0.4f * i)
            drawLine(
                pal.ink.copy(alpha = returnAddress),
                Offset(box.x + 2.dp.toPx(), y),
                Offset(box.x + boxW * (0.9f - 0.25f * i), y),
                1.2.dp.toPx(),
            )
        }
    }
    // A sealScale of 0 gives a zero radius, which skips the seal entirely instead of drawing a
    // dot.
    val sealR = w * 0.09f * sealScale
    if (sealR > 0f) {
        drawCircle(pal.seal, sealR, Offset(c.x, c.y + flap))
        drawCircle(pal.rim, sealR * 0.55f, Offset(c.x, c.y + flap), style = Stroke(1.dp.toPx()))
    }
}

private fun DrawScope.phone(c: Offset, pal: ArtPalette, alpha: Float = 1f) {
    val w = 18.dp.toPx()
    val h = 30.dp.toPx()
    val tl = Offset(c.x - w / 2, c.y - h / 2)
    drawRoundRect(
        pal.ink.copy(alpha = alpha), tl, Size(w, h), CornerRadius(4.dp.toPx()),
        style = Stroke(1.5.dp.toPx()),
    )
    val inset = w * 0.2f
    // The home line sits 36% of the height below centre and spans 40% of the width.
    val y = c.y + h * 0.36f
    drawLine(pal.ink.copy(alpha = 0.6f * alpha), Offset(c.x - inset, y), Offset(c.x + inset, y), 1.2.dp.toPx())
}

private fun DrawScope.loft(c: Offset, pal: ArtPalette, accent: Color = pal.brass) {
    val s = 13.dp.toPx()
    // The body is 1.6s × 1.2s, which is 20.8 × 15.6 dp for s = 13 dp. It is shifted 0.25s down so
    // the roof fits above the centre.
    val w = s * 1.6f
    val h = s * 1.2f
    val body = Offset(c.x - w / 2, c.y - h / 2 + s * 0.25f)
    drawRect(pal.paper, body, Size(w, h))
    drawRect(pal.ink, body, Size(w, h), style = Stroke(1.3.dp.toPx()))
    val ext = s * 0.2f
    // Each roof line overhangs the body by 0.2s and peaks 0.75s above it.
    drawLine(accent, Offset(body.x - ext, body.y + 1.dp.toPx()), Offset(c.x, body.y - s * 0.75f), 2.4.dp.toPx())
    drawLine(accent, Offset(c.x, body.y - s * 0.75f), Offset(body.x + w + ext, body.y + 1.dp.toPx()), 2.4.dp.toPx())
    drawCircle(pal.ink, s * 0.22f, Offset(c.x, body.y + h * 0.48f), style = Stroke(1.2.dp.toPx()))
}

private fun DrawScope.dotted(from: Offset, to: Offset, color: Color, phase: Float = 0f) {
    drawLine(
        color, from, to, 1.4.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx()), phase),
    )
}

/** A letter beside a faded phone; its seal pops in with a small overshoot. */
private fun DrawScope.drawLetterStep(t: Float, p: ArtPalette) {
    val cycle = 3.2f
    val phase = loop(t, cycle)
    // Seal keyframes: hidden until 25% of the cycle, grows to 1.25 by 45%, settles to 1 by 55%,
    // then holds. With the 3.2 s cycle that is 0.8 s, 1.44 s and 1.76 s. The still clock of 1.6 s
    // is phase 0.5, which gives a scale of 1.125.
    val seal = when {
        phase < 0.25f -> 0f
        phase < 0.45f -> (phase - 0.25f) / 0.2f * 1.25f
        phase < 0.55f -> 1.25f - (phase - 0.45f) / 0.1f * 0.25f
        else -> 1f
    }
    val center = Offset(size.width / 2, size.height / 2)
    phone(Offset(size.width * 0.18f, center.y), p, 0.55f)
    // Capping the width at 1.25 × height keeps the envelope's height (0.62 × width) within 0.775
    // of the canvas height.
    envelope(center, (size.width * 0.38f).coerceAtMost(size.height * 1.25f), p, sealScale = seal)
}

/** An envelope with a dashed blank corner whose return address fades out. */
private fun DrawScope.drawEnvelopeStep(t: Float, p: ArtPalette) {
    val phase = loop(t, 3.6f)
    // The return address is fully shown until 25% of the cycle and fades to 0 by 55%. The still
    // clock of 2.2 s is phase ≈ 0.61, so the still frame shows the blank corner with the address
    // already gone.
    val alpha = when {
        phase < 0.25f -> 1f
        phase < 0.55f -> 1f - (phase - 0.25f) / 0.3f
        else -> 0f
    }
    envelope(
        Offset(size.width / 2, size.height / 2),
        (size.width * 0.42f).coerceAtMost(size.height * 1.35f),
        p, returnAddress = alpha, blankCorner = true,
    )
}

/** The letter rides from the phone to a loft while a dotted line runs back to the phone. */
private fun DrawScope.drawFirstLoftStep(t: Float, p: ArtPalette) {
    val y = size.height * 0.56f
    val phone = Offset(size.width * 0.14f, y)
    val loft = Offset(size.width * 0.62f, y)
    phone(phone, p)
    loft(loft, p)
    // Progress reaches its end at 70% of each cycle, then holds.
    val fetch = (loop(t, 3.0f) / 0.7f).coerceAtMost(1f)
    // The dotted line only appears once fetch passes 0.2. It grows from the loft toward the phone,
    // with fetch 0.2..1 mapped to 0..1. At the still value that is ≈ 0.64 of the way.
    if (fetch > 0.2f) {
        val a = Offset(loft.x - 16.dp.toPx(), y - 22.dp.toPx())
        val b = Offset(phone.x + 10.dp.toPx(), y - 22.dp.toPx())
        dotted(a, lerp(a, b, (fetch - 0.2f) / 0.8f), p.airmail)
    }
    val start = Offset(phone.x + 14.dp.toPx(), y)
    val end = Offset(loft.x - 22.dp.toPx(), y)
    val at = lerp(start, end, fetch)
    // The envelope bobs ±1.5 dp with a 1 s period, independent of the 3 s ride cycle.
    envelope(Offset(at.x, at.y + sin(t * 2 * PI.toFloat()) * 1.5.dp.toPx()), 26.dp.toPx(), p)
}

/** Your own loft carries the letter on to the destination loft. */
private fun DrawScope.drawHomeLoftStep(t: Float, p: ArtPalette) {
    val y = size.height * 0.56f
    val phone = Offset(size.width * 0.08f, y)
    val loft = Offset(size.width * 0.36f, y)
    val dest = Offset(size.width * 0.80f, y)
    phone(phone, p, 0.35f)           // faded: the phone is not part of this ride
    loft(loft, p, accent = p.airmail) // your own loft, airmail-trimmed
    loft(dest, p)                     // the destination loft
    // Same timing as the first-loft ride: it arrives at 70% of the cycle and waits. The still
    // clock of 1.5 s gives ride ≈ 0.714.
    val ride = (loop(t, 3.0f) / 0.7f).coerceAtMost(1f)
    val start = Offset(loft.x + 16.dp.toPx(), y - 22.dp.toPx())
    val end = Offset(dest.x - 16.dp.toPx(), y - 22.dp.toPx())
    // The line is always drawn in full. Drawing it from end to start only sets which end the dash
    // pattern begins at.
    dotted(end, start, p.airmail)
    val at = lerp(Offset(loft.x + 22.dp.toPx(), y), Offset(dest.x - 22.dp.toPx(), y), ride)
    envelope(at, 24.dp.toPx(), p)
}

/** Linear interpolation between two offsets. */
private fun lerp(a: Offset, b: Offset, f: Float) =
    Offset(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)

/** Position within a repeating cycle, from 0 to 1. */
private fun loop(t: Float, cycle: Float) = (t % cycle) / cycle

/** The letter rides from the phone through three relays to the loft. */
private fun DrawScope.drawTorStep(t: Float, p: ArtPalette) {
    val y = size.height * 0.56f
    val phone = Offset(size.width * 0.08f, y)
    val relays = listOf(
        Offset(size.width * 0.28f, y + 6.dp.toPx()),
        Offset(size.width * 0.42f, y - 10.dp.toPx()),
        Offset(size.width * 0.56f, y + 6.dp.toPx()),
    )
    val loft = Offset(size.width * 0.84f, y)
    phone(phone, p)
    loft(loft, p)
    val route = listOf(
        Offset(phone.x + 12.dp.toPx(), y), relays[0], relays[1], relays[2],
        Offset(loft.x - 22.dp.toPx(), y),
    )
    // The route must be drawn before the relay circles, so their paper fill can cover it.
    for (i in 0 until route.size - 1) {
        dotted(route[i], route[i + 1], p.muted.copy(alpha = 0.6f))
    }
    // Paper behind each relay keeps the route dots from showing through.
    for (station in relays) {
        drawCircle(p.paper, 7.dp.toPx(), station)
        drawCircle(p.primary, 7.dp.toPx(), station, style = Stroke(1.5.dp.toPx()))
        drawCircle(p.primary, 2.dp.toPx(), station)
    }
    // ride runs from 0 up to just under 4, one unit per leg of the five-point route, so each leg
    // takes 0.9 s. The still clock of 1.9 s gives 1.9 / 3.6 × 4 ≈ 2.11, a tenth of the way from
    // the middle relay to the last one.
    val ride = loop(t, 3.6f) * (route.size - 1)
    // Capping i at route.size - 2 keeps route[i + 1] in range even if ride rounds up to a whole 4.
    val i = ride.toInt().coerceAtMost(route.size - 2)
    val at = lerp(route[i], route[i + 1], ride - i)
    envelope(at, 20.dp.toPx(), p)
}
