package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.MediaStickers
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.LittleMomentsPolicy
import com.renvotro.midnightmessenger.ui.rememberLittleMoments

/**
 * A null contentDescription marks this 26dp image as decorative, so accessibility services skip
 * it.
 */
private val shieldMoonLambda = @Composable {
        Image(
            painter = painterResource(R.drawable.ms_shield_moon),
            contentDescription = null,
            modifier = Modifier.size(26.dp)
        )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
private val closeTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text("Close")
}

private val shieldStickersLambda = @Composable {
            Text("Shield stickers")
}

/**
 * Shield art. Three surfaces:
 *
 *   • [ReactionGlyph] — a tapped reaction: one stored as `ms:<id>` renders the
 *     shield at small size; a plain emoji renders as text.
 *   • [StickerView] / [StickerSheet] / [StickerButton] — the sticker moment:
 *     a shield sent as its own larger moment, with a tier picker. Shields above
 *     your tier show a 🔒.
 *   • [ReactionSummary] — the reaction count chip under a message.
 */

private val SHIELD_NAMES = mapOf(
    "check" to "Approved", "heart" to "Love", "moon" to "Moon", "bolt" to "Fast",
    "lock" to "Private", "eye" to "Not looking", "flame" to "On fire", "owl" to "Up late",
    "key" to "Key", "star" to "Star", "crown" to "Crown", "party" to "Party"
)

/** Shield id → drawable. Null for an unknown id, so callers fall back gracefully. */
fun shieldDrawable(id: String): Int? = when (id) {
    "check" -> R.drawable.ms_shield_check
    "heart" -> R.drawable.ms_shield_heart
    "moon" -> R.drawable.ms_shield_moon
    "bolt" -> R.drawable.ms_shield_bolt
    "lock" -> R.drawable.ms_shield_lock
    "eye" -> R.drawable.ms_shield_eye
    "flame" -> R.drawable.ms_shield_flame
    "owl" -> R.drawable.ms_shield_owl
    "key" -> R.drawable.ms_shield_key
    "star" -> R.drawable.ms_shield_star
    "crown" -> R.drawable.ms_shield_crown
    "party" -> R.drawable.ms_shield_party
    else -> null
}

/** Render a stored reaction: `ms:<id>` → shield mark; otherwise plain text. */
@Composable
fun ReactionGlyph(emoji: String, size: Dp = 26.dp) {
    // Only the exact `ms:` prefix marks a shield. An unknown `ms:` id has no drawable and falls
    // through to text, showing the raw string.
    val shieldId = emoji.takeIf { it.startsWith("ms:") }?.removePrefix("ms:")
    val res = shieldId?.let { shieldDrawable(it) }
    if (res != null) {
        Image(
            painter = painterResource(res),
            contentDescription = (SHIELD_NAMES[emoji.removePrefix("ms:")] ?: "Shield") + " shield",
            modifier = Modifier.size(size)
        )
    } else {
        // Text is sized to 80% of the image size, e.g. 26.dp gives 20.8.sp.
        Text(emoji, fontSize = (size.value * 0.8f).sp)
    }
}

/** Renders a sent sticker: a shield, a media sticker or a carrier sticker; nothing for an unknown id. */
@Composable
fun StickerView(id: String) {
    // Shields are checked before media stickers, then carrier stickers. An id matching none of
    // them composes nothing.
    val res = shieldDrawable(id)
    if (res != null) {
        Image(
            painter = painterResource(res),
            contentDescription = (SHIELD_NAMES[id] ?: "Shield") + " sticker",
            modifier = Modifier.size(132.dp)
        )
    } else if (id in MediaStickers.ALL) {
        AppStickerImage(id, 132.dp)
    } else if (CarrierStickerDraw.isCarrier(id)) {
        // Carrier stickers draw larger than shields and media stickers (148 vs 132 dp).
        AppStickerImage(id, 148.dp)
    }
}

/**
 * Null for an unknown id.
 */
fun shieldName(id: String): String? = SHIELD_NAMES[id]

/** The sticker picker button; opens the [StickerSheet]. */
@Composable
fun StickerButton(enabled: Boolean, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    IconButton(
        onClick = { open = true },
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = "Send a sticker" }
    ) { Text("🎭") }
    if (open) {
        // The sheet is closed before the pick is forwarded, so the callback runs with the dialog
        // already dismissed.
        StickerSheet(
            onPick = { open = false; onPick(it) },
            onClose = { open = false }
        )
    }
}

/** The sticker picker dialog. Every shield is listed; those above your Founding
 *  tier are dimmed, locked and labelled with the tier that unlocks them. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StickerSheet(onPick: (String) -> Unit, onClose: () -> Unit) {
    val tier by SignalMessaging.foundingTier.collectAsState()
    val available = ChatPayload.stickersFor(tier)
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Send a sticker") },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lists every sticker, not just the available ones. Locked ones stay visible
                    // but not clickable.
                    ChatPayload.STICKERS.forEach { id ->
                        val has = id in available
                        // The label is the key of the first pack whose second element contains the
                        // `ms:` form of the id. If no pack matches, the label reads "Tier ?".
                        val packLabel = ChatPayload.EMOJI_PACKS.entries
                            .firstOrNull { "ms:$id" in it.value.second }
                            ?.key
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .clickable(enabled = has) { onPick(id) }
                                .padding(4.dp)
                        ) {
                            Box(contentAlignment = Alignment.BottomEnd) {
                                // An id without a shield drawable shows no image, only its label.
                                shieldDrawable(id)?.let {
                                    Image(painterResource(it), SHIELD_NAMES[id],
                                        modifier = Modifier.size(64.dp).alpha(if (has) 1f else 0.45f))
                                }
                                if (!has) Text("🔒", fontSize = AppType.bodyMedium)
                            }
                            Text(
                                if (has) SHIELD_NAMES[id] ?: "" else "Tier ${packLabel ?: "?"}",
                                fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                Text(
                    "More shields unlock with your Founding tier (You › Help & about › Founding program).",
                    fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                EliteStickerSection()
            }
        })
}

/**
 * The reaction chip under a message: each reaction with its count, read by
 * TalkBack as one summary. A count that grew since the last composition pops
 * in with the little-moments landing.
 */
@Composable
fun ReactionSummary(
    reactions: Map<String, String>,
    onClick: (() -> Unit)? = null
) {
    // Groups by reaction value, e.g. values "👍", "👍", "ms:heart" give {"👍": 2, "ms:heart": 1}. An
    // empty map gives an empty chip row.
    val counts = remember(reactions) { reactions.values.groupingBy { it }.eachCount() }
    // Counts as of the last composition, so only a count that grew since then lands.
    val seen = remember { HashMap<String, Int>() }
    // The first pass primes `seen` without landing anything.
    val firstPass = remember { booleanArrayOf(true) }
    // Null means landings are off; grown counts then render static.
    val landing = LittleMomentsPolicy.reactionLanding(rememberLittleMoments())
    val srSummary = counts.entries.map { (k, c) ->
        stringResource(R.string.react_count_a11y, k, c)
    }.joinToString(". ")
    val reactLabel = stringResource(R.string.react_list_title)
    Surface(shape = RoundedCornerShape(24.dp), color = CherAmi.colors.raised,
        modifier = Modifier.padding(top = 4.dp).heightIn(min = 32.dp)
            .let { m -> if (onClick != null) m.then(Modifier.clickable(onClickLabel = reactLabel, onClick = onClick)) else m }
            // One merged node, so TalkBack reads the summary instead of the chips.
            .semantics(mergeDescendants = true) { contentDescription = srSummary }) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            counts.forEach { (k, c) ->
                key(k) {
                    // Only a count that grew since the last composition lands;
                    // the rest render static.
                    val grew = !firstPass[0] && c > (seen[k] ?: 0)
                    // Starts at 1f, so a reaction chip that first appears renders at full size
                    // unless a landing snaps it to 0. Remembered inside key(k), so each reaction
                    // keeps its own animation.
                    val anim = remember { Animatable(1f) }
                    // Keyed on the count, so a change cancels any running landing and restarts.
                    // The `else` branch snaps to 1f so an interrupted landing never leaves the
                    // chip shrunk or faded.
                    LaunchedEffect(c) {
                        if (grew && landing != null) {
                            anim.snapTo(0f)
                            anim.animateTo(1f, tween(landing.ms, easing = LinearOutSlowInEasing))
                        } else {
                            anim.snapTo(1f)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.graphicsLayer {
                            val v = anim.value
                            // At rest (v = 1) or with no landing, no layer property is set, so the
                            // glyph draws untransformed.
                            if (v < 1f && landing != null) {
                                if (landing.fadeOnly) {
                                    // Fade only — no scale, no tilt.
                                    alpha = v
                                } else {
                                    // Scale up to the peak over the first third, then settle back.
                                    val s = if (v < 0.33f) 1f + (landing.peak - 1f) * (v / 0.33f)
                                    else landing.peak - (landing.peak - 1f) * ((v - 0.33f) / 0.67f)
                                    scaleX = s
                                    scaleY = s
                                    rotationZ = LittleMomentsPolicy
                                        .flapTilt(v, landing.tiltDeg)
                                }
                            }
                        }) {
                        ReactionGlyph(k, size = 20.dp)
                        // A single reaction shows only the glyph; the count appears from 2 up.
                        if (c > 1) Text(" $c", fontSize = AppType.labelMedium)
                    }
                }
            }
        }
    }
    // Record the current counts once composed (the first pass primes without landing).
    SideEffect {
        // Runs only after a composition is applied, so `seen` always holds the counts that were
        // actually shown.
        seen.clear(); seen.putAll(counts); firstPass[0] = false
    }
}
