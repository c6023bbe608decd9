package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Contact
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/** Notice shown on synthetic previews. */
internal const val PREVIEW_NOTE = "Preview only: nothing was sent."

/** Story background gradients as (top, bottom) pairs. */
internal val STORY_GRADIENTS = listOf(
    "#1A2B5C" to "#5B2A86", "#0E6B5C" to "#1A2B5C", "#8A2D3B" to "#B5651D",
    "#5B2A86" to "#FF4D6D", "#0B1630" to "#3B4FD8", "#222222" to "#555555",
    "#B5651D" to "#F5C04A", "#0F5E4A" to "#4ADE80",
)

internal val STORY_TEXT_COLORS =
    listOf("#FFFFFF", "#111111", "#FFE08A", "#6FA8FF", "#4ADE80", "#FF9F43", "#FF4D6D", "#C084FC")

/** True while a stories surface renders synthetic preview material; defaults to false. */
internal val LocalSyntheticPreview: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** accountId → display name for debug/preview stories. */
internal var syntheticNames: Map<String, String> = emptyMap()

/**
 * Null or unparseable hex (parseColor throws, runCatching absorbs it) both yield the same #1F3A5F
 * fallback, so a bad value never crashes a story.
 */
private fun color(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex ?: "#1F3A5F")) }.getOrDefault(Color(0xFF1F3A5F))

internal fun storyBrush(bg: String?, bg2: String?): Brush =
    Brush.verticalGradient(listOf(color(bg), color(bg2 ?: bg)))

/** Slowly drifting gradient backdrop: the same gradient with its offset
 *  sweeping on a 9s loop. Static under reduced motion or when [drift] is false. */
@Composable
internal fun storyBackground(bg: String?, bg2: String?, drift: Boolean): Brush =
    if (rememberReducedMotion() || !drift) storyBrush(bg, bg2) else {
        // Reverse mode makes phase go 0→1 then back 1→0, 9s each way, so the sweep never jumps.
        val phase by rememberInfiniteTransition(label = "drift").animateFloat(
            0f, 1f,
            animationSpec = infiniteRepeatable(animation = tween(9000), repeatMode = RepeatMode.Reverse),
            label = "drift",
        )
        val top = color(bg)
        val bottom = color(bg2 ?: bg)
        val mid = lerp(top, bottom, 0.5f)
        // The start y sweeps 0→1600 while the end y sweeps 3200→1600; at phase 0.5 the axis runs
        // from (0, 800) to (1200, 2400).
        Brush.linearGradient(
            colors = listOf(top, mid, bottom),
            start = Offset(0f, phase * 1600f),
            end = Offset(1200f, (1f - phase) * 1600f + 1600f),
        )
    }

/**
 * Only null means white; a non-null but invalid hex gets the #1F3A5F fallback.
 */
internal fun storyTextColor(hex: String?): Color =
    if (hex == null) Color.White else color(hex)

internal fun fontFamily(font: String?) =
    FontFamily(MediaArt.typeface(font ?: "sans"))

/**
 * The signed-in user's own-update avatar label: "Add update" when nothing's
 * posted, "Your update" when stories are active, and "Your update (N)" when
 * there are 2+ active updates.
 */
@Composable
internal fun ownUpdateLabel(count: Int, posting: Boolean = false): String {
    // Posting is checked first, so it overrides any count.
    return when {
        posting -> stringResource(R.string.upd_posting)
        count <= 0 -> stringResource(R.string.upd_add_update)
        count == 1 -> stringResource(R.string.upd_your_update)
        else -> stringResource(R.string.upd_your_update_n, count)
    }
}

internal fun contactOf(accountId: String): Contact? {
    // Falls back to a synthetic contact for debug/preview authors.
    SignalMessaging.contact(accountId)?.let { return it }
    return syntheticNames[accountId]?.let {
        // The username is the lowercased name with spaces removed, e.g. "Night Owl" → "nightowl".
        Contact(accountId, it.lowercase().replace(" ", ""), it, null, false, null)
    }
}

/**
 * Synthetic names are checked before real contacts, so they win for a shared accountId.
 */
@Composable
internal fun nameOf(accountId: String): String =
    syntheticNames[accountId] ?: contactOf(accountId)?.let { it.displayName ?: it.username }
    ?: stringResource(R.string.upd_contact_fallback)

@Composable
private fun ago(epochMs: Long): String {
    // Floor division: 119 minutes shows as 1 hour. A future timestamp is clamped to 0 and reads as
    // "just now".
    val minutes = ((System.currentTimeMillis() - epochMs) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> stringResource(R.string.upd_just_now)
        minutes < 60 -> stringResource(R.string.upd_minutes_ago, minutes.toInt())
        else -> stringResource(R.string.upd_hours_ago, (minutes / 60).toInt())
    }
}

/**
 * Hours outside Stories.LIFETIME_HOURS are shown as 24.
 */
@Composable
internal fun updHoursLabel(h: Int) = stringResource(
    R.string.upd_hours_long, if (h in Stories.LIFETIME_HOURS) h else 24,
)
