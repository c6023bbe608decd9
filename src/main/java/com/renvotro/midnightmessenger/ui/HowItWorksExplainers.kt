/*
 * Renders a swipeable row of explainer cards, each pairing a looping canvas animation with a title
 * and sentence, plus a row of page dots under the pager. HowItWorksCarousel picks the card per
 * page and decides whether it animates; ExplainerCard resolves strings and theme colours, builds a
 * progress value in 0..1 (live or a fixed still frame), and hands it to the card's draw lambda
 * from EXPLAINERS. The private DrawScope functions turn that progress into scene timing with phase
 * and ease, and they all size their geometry from the canvas height. Text is drawn on the canvas
 * through an ExplainerText object created once per card.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlin.math.sin

/**
 * Page count is tied to EXPLAINERS.size both for the pager and for the dots, so adding or removing
 * an entry there updates both together.
 */
@Composable
fun HowItWorksCarousel(modifier: Modifier = Modifier) {
    // When reduced motion is on, no card runs its loop and dot width changes jump instead of
    // animating.
    val reducedMotion = rememberReducedMotion()
    val pagerState = rememberPagerState(pageCount = { EXPLAINERS.size })

    Column(modifier = modifier.fillMaxWidth()) {
        // Only the current page animates, so neighbouring cards peeking in through the 18dp side
        // padding show their fixed stillFrame.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 18.dp),
            pageSpacing = 10.dp,
        ) { page ->
            ExplainerCard(
                explainer = EXPLAINERS[page],
                animate = !reducedMotion && pagerState.currentPage == page,
                index = page,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each dot animates its own width, to 20dp when its page is current and 7dp otherwise;
            // with reduced motion tween(0) snaps straight to the target.
            repeat(EXPLAINERS.size) { page ->
                val active = pagerState.currentPage == page
                val width = animateDpAsState(
                    targetValue = if (active) 20.dp else 7.dp,
                    animationSpec = if (reducedMotion) tween(0) else tween(250),
                    label = "explainer-dot",
                )
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .height(7.dp)
                        .width(width.value)
                        .clip(CircleShape)
                        .background(
                            if (active) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                        ),
                )
            }
        }
    }
}

/**
 * Everything that needs composition (strings, theme colours, the infinite transition, the text
 * measurer) is gathered here, because the Canvas draw block runs outside composition and cannot
 * call stringResource or read MaterialTheme.
 */
@Composable
private fun ExplainerCard(explainer: Explainer, animate: Boolean, index: Int) {
    val scheme = MaterialTheme.colorScheme
    // These strings are resolved up front and carried into drawing through ExplainerColors.words,
    // since the draw functions only receive the colours object and the text helper.
    val words = ExplainerWords(
        serverCantRead = stringResource(R.string.you_explainer_server_cant_read),
        onlyTheyOpen = stringResource(R.string.you_explainer_only_they),
        name = stringResource(R.string.you_explainer_field_name),
        photo = stringResource(R.string.you_explainer_field_photo),
        about = stringResource(R.string.you_explainer_field_about),
        phoneNumber = stringResource(R.string.you_explainer_field_phone),
        neverShown = stringResource(R.string.you_explainer_never_shown),
        testNetwork = stringResource(R.string.you_tip_test_network),
        send = stringResource(R.string.you_explainer_send),
    )
    val colors = ExplainerColors(
        accent = scheme.primary,
        soft = scheme.primary.copy(alpha = 0.18f),
        ink = scheme.onSurface,
        muted = scheme.onSurfaceVariant,
        good = MidnightPalette.live,
        panel = scheme.surface,
        words = words,
    )
    val title = stringResource(explainer.title)
    val sentence = stringResource(explainer.sentence)
    // The transition lives inside the branch, so it leaves composition whenever animate turns
    // false; when the card becomes current again a fresh transition starts from 0.
    val progress = if (animate) {
        // Progress rises linearly from 0 to 1 over 4000 ms and then jumps back to 0, so every
        // scene is timed as fractions of a four-second loop.
        val transition = rememberInfiniteTransition(label = "explainer-$index")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(4000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "explainer-$index-t",
        ).value
    } else {
        // A still card shows one representative moment of its scene, for example 0.55 in the
        // locked-message scene, where the sealed message is partway across.
        explainer.stillFrame
    }

    val textMeasurer = rememberTextMeasurer()
    val style = TextStyle(fontSize = ArtText.size(11f), fontWeight = FontWeight.SemiBold)
    val smallStyle = TextStyle(fontSize = ArtText.size(9f))
    // The helper is rebuilt only when the measurer or either style changes; each label call
    // measures its text again when it is drawn.
    val text = remember(textMeasurer, style, smallStyle) {
        object : ExplainerText {
            override fun label(
                scope: DrawScope,
                text: String,
                at: Offset,
                color: Color,
                small: Boolean,
                startAtX: Boolean,
            ) {
                // maxLines = 1 keeps every label on a single line, so long translations run wide
                // instead of wrapping; the clamp below then keeps them inside the canvas.
                val laid = textMeasurer.measure(
                    text = text,
                    style = (if (small) smallStyle else style).copy(color = color),
                    maxLines = 1,
                )
                // Keep the label inside the canvas horizontally, centred vertically on [at].
                val maxX = (scope.size.width - laid.size.width).coerceAtLeast(0f)
                // With startAtX the label's left edge sits on at.x; otherwise the label is centred
                // on it. Example: on a 300px canvas, an 80px label centred at x=290 would start at
                // 250, but maxX is 220, so it is drawn at 220.
                val x = if (startAtX) at.x else at.x - laid.size.width / 2f
                // maxX is floored at 0 so coerceIn never gets a minimum above its maximum when a
                // label is wider than the canvas; such a label is pinned to the left edge.
                scope.drawText(laid, topLeft = Offset(x.coerceIn(0f, maxX), at.y - laid.size.height / 2f))
            }
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Title and sentence together describe the card.
            .semantics { contentDescription = "$title. $sentence" },
        shape = midnightShape(20.dp),
        color = scheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = midnightShape(16.dp),
                color = scheme.surface,
            ) {
                // The canvas is 132dp tall, and each draw function sets u = size.height / 132, so
                // u equals the pixel density and every constant times u in the scenes is
                // effectively in dp.
                Canvas(modifier = Modifier.fillMaxWidth().height(132.dp)) {
                    explainer.draw(this, progress, colors, text)
                }
            }
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // minLines = 3 reserves three lines even for short sentences, so cards with shorter
            // text keep a steadier height.
            Text(
                sentence,
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                minLines = 3,
            )
        }
    }
}

// ── animations ──────────────────────────────────────────────────────

private fun phase(t: Float, from: Float, to: Float): Float = ((t - from) / (to - from)).coerceIn(0f, 1f)

/**
 * Smoothstep easing for a 0..1 input, for example ease(0.5) = 0.5 and ease(0.25) ≈ 0.156. Phase,
 * above, maps t onto 0..1 across [from, to] and clamps outside it: phase(0.24, 0.18, 0.30) = 0.5.
 */
private fun ease(x: Float): Float = x * x * (3f - 2f * x)

/** Cell phone outline for the locked-message card. */
private fun DrawScope.phone(center: Offset, u: Float, c: ExplainerColors) {
    drawRoundRect(
        color = c.ink.copy(alpha = 0.1f),
        topLeft = Offset(center.x - 26f * u, center.y - 44f * u),
        size = Size(52f * u, 88f * u),
        cornerRadius = CornerRadius(10f * u, 10f * u),
    )
    drawRoundRect(
        color = c.muted,
        topLeft = Offset(center.x - 26f * u, center.y - 44f * u),
        size = Size(52f * u, 88f * u),
        cornerRadius = CornerRadius(10f * u, 10f * u),
        style = Stroke(width = 2f * u),
    )
    drawLine(
        color = c.muted,
        start = Offset(center.x - 8f * u, center.y + 37f * u),
        end = Offset(center.x + 8f * u, center.y + 37f * u),
        strokeWidth = 2f * u,
    )
}

/**
 * A padlock drawn around `center`; [open] (0..1) lifts the shackle.
 */
private fun DrawScope.padlock(center: Offset, u: Float, color: Color, open: Float) {
    drawRoundRect(
        color = color,
        topLeft = Offset(center.x - 7f * u, center.y - 2f * u),
        size = Size(14f * u, 11f * u),
        cornerRadius = CornerRadius(2f * u, 2f * u),
    )
    // The shackle is the upper half of a 10u by 15u oval, and open raises it by up to 5u while the
    // body stays put.
    drawArc(
        color = color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(center.x - 5f * u, center.y - 10f * u - open * 5f * u),
        size = Size(10f * u, 15f * u),
        style = Stroke(width = 2.4f * u),
    )
}

private fun DrawScope.drawLockedMessage(progress: Float, c: ExplainerColors, text: ExplainerText) {
    // The two phones sit at 17% and 83% of the width, so the message travels 66% of the canvas
    // width.
    val u = size.height / 132f
    val alice = Offset(size.width * 0.17f, size.height / 2f)
    val carol = Offset(size.width * 0.83f, size.height / 2f)
    phone(alice, u, c)
    phone(carol, u, c)
    text.label(this, c.words.serverCantRead, Offset(size.width / 2f, size.height * 0.80f), c.muted, true, false)

    // lock seals 0.18–0.30, travels 0.32–0.72, opens 0.76–0.88
    val seal = ease(phase(progress, 0.18f, 0.30f))
    // Travel eases the message from the left phone to the right one and lifts it along a sine arch
    // up to 22u high. At progress 0.55, phase gives 0.575, ease gives about 0.61, and the lift is
    // about 21u.
    val travel = ease(phase(progress, 0.32f, 0.72f))
    val lockPos = Offset(
        x = alice.x + (carol.x - alice.x) * travel,
        y = alice.y - sin(travel * Math.PI).toFloat() * 22f * u,
    )
    val open = ease(phase(progress, 0.76f, 0.88f))
    // Locked is true only after sealing has begun and before the unlock finishes, roughly progress
    // 0.18 to 0.88; before and after that, the message is drawn as text lines without a padlock.
    val locked = seal > 0f && open < 1f

    // The bubble is fully opaque only while it is sealed and not yet opening; at all other times
    // it is drawn at 85% alpha.
    drawRoundRect(
        color = if (locked && open == 0f) c.accent else c.accent.copy(alpha = 0.85f),
        topLeft = Offset(lockPos.x - 20f * u, lockPos.y - 12f * u),
        size = Size(40f * u, 24f * u),
        cornerRadius = CornerRadius(8f * u, 8f * u),
    )
    // while locked the message shows as a row of dots, otherwise as two lines of text
    if (locked && open <= 0.5f) {
        // Five dots spaced 6u apart sit centred on the bubble; after the unlock passes its
        // midpoint, the text lines replace them.
        repeat(5) { i ->
            drawCircle(c.panel.copy(alpha = 0.7f), 1.6f * u, Offset(lockPos.x - 12f * u + i * 6f * u, lockPos.y))
        }
    } else {
        drawLine(
            c.panel,
            Offset(lockPos.x - 13f * u, lockPos.y - 4f * u),
            Offset(lockPos.x + 13f * u, lockPos.y - 4f * u),
            3f * u,
        )
        drawLine(
            c.panel,
            Offset(lockPos.x - 13f * u, lockPos.y + 4f * u),
            Offset(lockPos.x + 5f * u, lockPos.y + 4f * u),
            3f * u,
        )
    }
    // the padlock grows in as the message seals and opens on unlock
    if (seal > 0f && open < 1f) {
        // While sealing, the padlock scale grows from 0.6 to 1.0 of u; once opening begins it
        // shrinks from 1.0 toward 0.7 as the shackle lifts.
        padlock(
            center = Offset(lockPos.x + 20f * u, lockPos.y - 12f * u),
            u = u * if (open > 0f) 1f - open * 0.3f else 0.6f + seal * 0.4f,
            color = c.good,
            open = open,
        )
    }
    // The success label appears only once the open phase is complete, from progress 0.88 to the
    // end of the loop.
    if (open >= 1f) {
        text.label(this, c.words.onlyTheyOpen, Offset(carol.x, carol.y - 54f * u), c.good, true, false)
    }
}

private fun DrawScope.drawProfileFields(progress: Float, c: ExplainerColors, text: ExplainerText) {
    val u = size.height / 132f
    // The form is at most 260u wide and never more than 80% of the canvas width, and it is centred
    // horizontally.
    val width = minOf(size.width * 0.8f, 260f * u)
    val left = (size.width - width) / 2f
    // Labels, filled flags and row positions match by index, one row per 28u, and the phone number
    // row is always in the off state.
    val labels = listOf(c.words.name, c.words.photo, c.words.about, c.words.phoneNumber)
    // fields switch off and back on in turn; phone number stays off
    val filled = listOf(
        progress < 0.15f || progress >= 0.55f,
        progress < 0.30f || progress >= 0.70f,
        progress < 0.45f || progress >= 0.85f,
        false,
    )
    // At the 0.6 still frame only name is on: photo and about are between their switch-off and
    // switch-back points, and phone is always off.
    labels.forEachIndexed { i, label ->
        val y = 20f * u + i * 28f * u
        text.label(this, label, Offset(left, y + 8f * u), if (filled[i]) c.ink else c.muted, false, true)

        val fieldLeft = left + 92f * u
        // The field spans from 92u past the form's left edge to 48u before its right edge, which
        // leaves room for the toggle.
        val fieldWidth = width - 140f * u
        if (filled[i]) {
            drawRoundRect(
                color = c.accent.copy(alpha = 0.6f),
                topLeft = Offset(fieldLeft, y + 4f * u),
                size = Size(fieldWidth, 8f * u),
                cornerRadius = CornerRadius(4f * u, 4f * u),
            )
        } else {
            // An off field becomes a dotted line, one dot per whole 8u of field width; repeat with
            // a count of zero or less draws no dots.
            repeat((fieldWidth / (8f * u)).toInt()) { dot ->
                drawCircle(c.muted.copy(alpha = 0.5f), 1.5f * u, Offset(fieldLeft + 4f * u + dot * 8f * u, y + 8f * u))
            }
        }
        // The note under the last row is centred on its field and placed 20u below the row top.
        if (i == labels.lastIndex) {
            text.label(this, c.words.neverShown, Offset(fieldLeft + fieldWidth / 2f, y + 20f * u), c.muted, true, false)
        }
        // the toggle follows the field's state
        val toggleLeft = left + width - 40f * u
        drawRoundRect(
            color = if (filled[i]) c.accent else c.muted.copy(alpha = 0.4f),
            topLeft = Offset(toggleLeft, y),
            size = Size(28f * u, 16f * u),
            cornerRadius = CornerRadius(8f * u, 8f * u),
        )
        // The knob sits to the right (20u) when the row is on and to the left (8u) when it is off.
        drawCircle(
            c.panel,
            6f * u,
            Offset(if (filled[i]) toggleLeft + 20f * u else toggleLeft + 8f * u, y + 8f * u),
        )
    }
}

private fun DrawScope.drawDustBattery(progress: Float, c: ExplainerColors, text: ExplainerText) {
    val u = size.height / 132f
    val faucet = Offset(size.width * 0.24f, size.height * 0.46f)
    drawCircle(c.accent, 24f * u, faucet)
    drawCircle(c.panel, 18f * u, faucet, style = Stroke(width = 2f * u))
    // The faucet word is drawn in panel colour, centred on the filled accent circle.
    text.label(this, "NIGHT", faucet, c.panel, false, false)
    text.label(this, c.words.testNetwork, Offset(size.width / 2f, size.height - 12f * u), c.muted, true, false)

    // The battery fills over progress 0 to 0.65 and then empties between 0.72 and 0.84, with the
    // pause in between holding it full.
    val fill = ease(phase(progress, 0f, 0.65f))
    val spend = ease(phase(progress, 0.72f, 0.84f))
    // Battery is the top-left corner of a 44u by 70u body centred at 66% of the width; the small
    // cap is drawn 6u above it.
    val battery = Offset(size.width * 0.66f - 44f * u / 2f, size.height * 0.46f - 70f * u / 2f)
    drawRoundRect(c.muted, Offset(battery.x + 44f * u * 0.3f, battery.y - 6f * u), Size(44f * u * 0.4f, 6f * u), CornerRadius(2f * u, 2f * u))
    drawRoundRect(c.muted, battery, Size(44f * u, 70f * u), CornerRadius(6f * u, 6f * u), style = Stroke(width = 2f * u))
    // The level starts at 0.3, rises to 0.9 and falls back to 0.3. At the 0.6 still frame, fill is
    // about 0.98, so the level is about 0.89.
    val level = 0.3f + fill * 0.6f - spend * 0.6f
    // The green bar grows upward inside a 4u inset, with its top lowered by the empty share of the
    // 62u inner height.
    drawRoundRect(
        color = c.good,
        topLeft = Offset(battery.x + 4f * u, battery.y + 4f * u + (70f * u - 8f * u) * (1f - level)),
        size = Size(44f * u - 8f * u, (70f * u - 8f * u) * level),
        cornerRadius = CornerRadius(3f * u, 3f * u),
    )
    text.label(this, "DUST", Offset(battery.x + 22f * u, battery.y + 70f * u + 10f * u), c.ink, false, false)

    // Particles stream only while filling, stopping just after fill ends at 0.65.
    if (progress < 0.68f) {
        repeat(4) { i ->
            val p = ((progress * 3f) + i / 4f) % 1f
            val dx = faucet.x + 26f * u + (battery.x - faucet.x - 30f * u) * p
            val dy = faucet.y + sin((p * Math.PI * 2 + i)).toFloat() * 6f * u
            drawCircle(c.good.copy(alpha = 1f - p * 0.6f), 2.6f * u, Offset(dx, dy))
        }
    }
    // The send arrow appears once spending starts and disappears at progress 0.95, just before the
    // loop restarts.
    if (spend > 0f && progress < 0.95f) {
        // The arrow tip moves 26u to the right as spend goes from 0 to 1, and its two 7u barbs are
        // redrawn at the tip.
        val reach = battery.x + 44f * u + 8f * u + 26f * u * spend
        drawLine(c.accent, Offset(battery.x + 44f * u + 6f * u, faucet.y), Offset(reach, faucet.y), 3f * u)
        drawLine(c.accent, Offset(reach, faucet.y), Offset(reach - 7f * u, faucet.y - 6f * u), 3f * u)
        drawLine(c.accent, Offset(reach, faucet.y), Offset(reach - 7f * u, faucet.y + 6f * u), 3f * u)
        text.label(this, c.words.send, Offset(reach - 6f * u, faucet.y - 14f * u), c.accent, true, false)
    }
}

/**
 * Card order in the pager follows this list; stillFrame values are the progress used when a card
 * does not animate.
 */
private val EXPLAINERS: List<Explainer> = listOfNotNull(
    Explainer(
        title = R.string.you_explainer_cells_title,
        sentence = R.string.you_explainer_cells_sentence,
        stillFrame = 0.55f,
        draw = { progress, c, _ -> drawLoftHopExplainer(progress, c.ink, c.muted, c.panel.luminance() > 0.5f) },
    ),
    Explainer(
        title = R.string.you_explainer_locked_title,
        sentence = R.string.you_explainer_locked_sentence,
        stillFrame = 0.55f,
        draw = { progress, c, text -> drawLockedMessage(progress, c, text) },
    ),
    Explainer(
        title = R.string.you_explainer_share_title,
        sentence = R.string.you_explainer_share_sentence,
        stillFrame = 0.6f,
        draw = { progress, c, text -> drawProfileFields(progress, c, text) },
    ),
    Explainer(
        title = R.string.you_explainer_wallet_title,
        sentence = R.string.you_explainer_wallet_sentence,
        stillFrame = 0.6f,
        draw = { progress, c, text -> drawDustBattery(progress, c, text) },
    ),
)
