/*
 * Renders the appearance settings block: a sample chat, three theme cards, a row of accent chips
 * and a text-size slider with a system-size switch. No state is held here; each control reads the
 * passed AppearancePreferences and reports a changed copy through onChange. The caller must store
 * that copy and recompose with it, or the selection will not move. The helpers share the same
 * preferences/onChange pair, while the preview and swatches read only theme colours and fixed ARGB
 * values.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlin.math.roundToInt

/** Appearance controls: a chat preview, the theme cards, the accent ink and the text-size control. */
@Composable
fun AppearanceQuickControls(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Takes no arguments and paints from CherAmi.colors and MaterialTheme, so it reflects a
        // new choice only after the surrounding theme recomposes with it.
        AppearanceChatPreview()
        Text(
            stringResource(R.string.appx_theme),
            color = CherAmi.colors.text,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
        // Theme is a one-of-three selector: a radio group of visual cards.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card gets weight(1f), so the three split the row width equally, in the order
            // written here.
            ThemeCard(ColorMode.SYSTEM, stringResource(R.string.appx_system), preferences, onChange, Modifier.weight(1f))
            ThemeCard(ColorMode.DARK, stringResource(R.string.appx_night), preferences, onChange, Modifier.weight(1f))
            ThemeCard(ColorMode.LIGHT, stringResource(R.string.appx_paper), preferences, onChange, Modifier.weight(1f))
        }
        // AccentRow and TextSizeControl emit their children straight into this Column, so their
        // title and chip row are spaced 12dp apart like everything else.
        AccentRow(preferences, onChange)
        TextSizeControl(preferences, onChange)
    }
}

/** The accent ink: one selectable chip per [ThemeAccent], its fill colour beside its label. */
@Composable
private fun AccentRow(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    val colors = CherAmi.colors
    // Selection compares each enum entry with what the codec decodes from the stored string key;
    // if nothing matches, no chip is shown selected.
    val current = AppearancePreferenceCodec.accent(preferences.accentKey)
    val shape = RoundedCornerShape(16.dp)
    Text(stringResource(R.string.appearance_accent_ink), color = colors.text, style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per entry, each weight(1f), so adding entries narrows every chip; labels may
        // wrap to two lines to cope.
        ThemeAccent.entries.forEach { accent ->
            val selected = accent == current
            // The click stores the lower-cased enum name as accentKey, which must decode back
            // through the codec to this same entry for the chip to show as selected. Tapping the
            // already-selected chip writes an identical copy.
            Row(
                Modifier.weight(1f).heightIn(min = 48.dp).clip(shape)
                    .border(if (selected) 2.dp else 1.dp, if (selected) colors.primary else colors.hairline, shape)
                    .selectable(selected = selected, onClick = { onChange(preferences.copy(accentKey = accent.name.lowercase())) }, role = Role.RadioButton)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 16dp circle filled with the entry's fillArgb value.
                Box(Modifier.size(16.dp).clip(CircleShape).background(Color(accent.fillArgb)))
                Spacer(Modifier.width(6.dp))
                Text(accent.label, color = colors.text, maxLines = 2, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * A static two-bubble sample: an incoming bubble at the start on the surface colour and an
 * outgoing bubble at the end, each capped at 260dp wide.
 */
@Composable
private fun AppearanceChatPreview() {
    val colors = CherAmi.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.background,
        border = BorderStroke(1.dp, colors.hairline),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    stringResource(R.string.appx_preview_in),
                    modifier =
                        Modifier.widthIn(max = 260.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(colors.surface)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = colors.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike the incoming bubble, this one takes its fill and text colour from
                // MaterialTheme.colorScheme rather than CherAmi.colors.
                Text(
                    stringResource(R.string.appx_preview_out),
                    modifier =
                        Modifier.widthIn(max = 260.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * One radio option of the theme group, selected when preferences.colorMode equals this card's
 * mode.
 */
@Composable
private fun ThemeCard(
    mode: ColorMode,
    label: String,
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
    modifier: Modifier,
) {
    // The remember keys include preferences and onChange, so the click lambda is rebuilt on each
    // change and never copies stale preferences.
    val colors = CherAmi.colors
    val selected = preferences.colorMode == mode
    val shape = RoundedCornerShape(16.dp)
    // Re-selecting the current mode only writes when the choice was never made explicitly.
    val onClick =
        remember(selected, preferences, onChange, mode) {
            {
                // Traced cases: if the card is not selected, it writes the mode and sets
                // colorModeChosen. If it is selected but colorModeChosen is false, it writes the
                // same mode with the flag set to true. If it is selected and the flag is already
                // true, nothing is written.
                if (!selected || !preferences.colorModeChosen) {
                    onChange(preferences.copy(colorMode = mode, colorModeChosen = true))
                }
            }
        }
    // Modifier order matters: clip comes before background and selectable, so the fill and ripple
    // follow the rounded shape. Padding comes last, so the whole card, inner margin included, is
    // the touch target.
    Column(
        modifier =
            modifier.heightIn(min = 104.dp)
                .clip(shape)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) colors.primary else colors.hairline,
                    shape = shape,
                )
                .background(colors.surface)
                .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
                .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // These palettes are fixed literals and do not follow the live theme. The SYSTEM
            // branch repeats the LIGHT and DARK values, so changing one palette means editing both
            // places. SYSTEM shows the two side by side, each at half width.
            when (mode) {
                ColorMode.LIGHT -> {
                    PaletteSwatch(0xFFF4F3EF, 0xFFFFFFFF, 0xFF1F3A5F, Modifier.weight(1f))
                }
                ColorMode.DARK -> {
                    PaletteSwatch(0xFF0F1620, 0xFF162030, 0xFFE6E8EB, Modifier.weight(1f))
                }
                ColorMode.SYSTEM -> {
                    PaletteSwatch(0xFFF4F3EF, 0xFFFFFFFF, 0xFF1F3A5F, Modifier.weight(1f))
                    PaletteSwatch(0xFF0F1620, 0xFF162030, 0xFFE6E8EB, Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Semibold text on the selected card adds a cue that does not depend on colour.
        Text(
            label,
            color = colors.text,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Background, bubble-surface, and accent blocks rendered in the given palette. */
@Composable
private fun PaletteSwatch(
    background: Long,
    surface: Long,
    accent: Long,
    modifier: Modifier,
) {
    // Fills the 56dp row height with the background colour. On top sits a 75%-wide bar in the
    // surface colour at the start, and below it a 60%-wide accent bar at the end, echoing an
    // incoming and an outgoing bubble. Each Long is read by Color as an ARGB value.
    Column(
        modifier = modifier.fillMaxHeight().background(Color(background)).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            Modifier.fillMaxWidth(0.75f).height(12.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(surface)),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Box(
                Modifier.fillMaxWidth(0.6f).height(12.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(accent)),
            )
        }
    }
}

/**
 * Discrete text-size slider: "Small" [----|----] "Large" across the UiSize
 * levels, plus a "Use system settings" switch that picks Smaller or Default.
 */
@Composable
private fun TextSizeControl(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    val colors = CherAmi.colors
    val haptic = rememberAppHaptic()
    val sizes = UiSize.entries
    // The slider position is the enum index, so the Small-to-Large labels assume the entries are
    // declared from smallest to largest.
    val index = sizes.indexOf(preferences.uiSize)
    val sliderLabel = stringResource(R.string.appx_text_size)
    // The when is exhaustive over the four sizes, so a new UiSize needs a string here; the result
    // becomes the slider's spoken state.
    val sizeValue =
        stringResource(
            when (preferences.uiSize) {
                UiSize.SMALLER -> R.string.main_ui_size_smaller
                UiSize.DEFAULT -> R.string.main_ui_size_default
                UiSize.LARGER -> R.string.main_ui_size_larger
                UiSize.LARGEST -> R.string.main_ui_size_largest
            },
        )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(sliderLabel, color = colors.text, style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.appx_small), color = colors.muted, fontSize = AppType.bodyMedium)
                // With four sizes, valueRange is 0..3 and steps = 2, giving the stops 0, 1, 2 and
                // 3. A drag value is rounded and clamped, so 1.6 picks index 2. The haptic and
                // onChange fire only when the picked size differs, so motion within one stop does
                // nothing. The slider redraws from preferences, so it snaps to whole stops.
                Slider(
                    value = index.toFloat(),
                    onValueChange = { v ->
                        val picked = sizes[v.roundToInt().coerceIn(0, sizes.lastIndex)]
                        if (picked != preferences.uiSize) {
                            haptic(AppHaptic.SELECT)
                            onChange(preferences.copy(uiSize = picked))
                        }
                    },
                    valueRange = 0f..sizes.lastIndex.toFloat(),
                    steps = sizes.size - 2,
                    modifier =
                        Modifier.weight(1f).height(48.dp).padding(horizontal = 12.dp).semantics {
                            // Screen readers hear the control's label plus the current size name
                            // instead of a raw number.
                            contentDescription = sliderLabel
                            stateDescription = sizeValue
                        },
                )
                Text(stringResource(R.string.appx_large), color = colors.muted, fontSize = AppType.titleLarge)
            }
            // The switch state is derived: it is on only for SMALLER with largerText false, so
            // sliding to SMALLER while largerText is false also turns it on. Turning it on writes
            // SMALLER and clears largerText. Turning it off writes DEFAULT and leaves largerText
            // as it was.
            val useSystem = preferences.uiSize == UiSize.SMALLER && !preferences.largerText
            Row(
                modifier =
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .toggleable(
                            value = useSystem,
                            role = Role.Switch,
                            onValueChange = { on ->
                                onChange(
                                    if (on) {
                                        preferences.copy(largerText = false, uiSize = UiSize.SMALLER)
                                    } else {
                                        preferences.copy(uiSize = UiSize.DEFAULT)
                                    },
                                )
                            },
                        ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.appx_use_system), color = colors.text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(12.dp))
                // With onCheckedChange null the Switch only displays state. The Row's toggleable
                // handles taps and semantics, giving one touch target and one accessibility node.
                Switch(checked = useSystem, onCheckedChange = null)
            }
        }
    }
}
