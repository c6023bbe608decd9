/*
 * Builds the Compose pieces that change with the chosen InterfaceStyle. Each one reads
 * LocalAppearancePreferences, so it recomposes with the new look once the app provides updated
 * preferences. midnightShape gives the corner radius used by other components.
 * MidnightNavigationBar wraps the Material bar in a Surface shaped by the style.
 * InterfaceStylePicker lists every style and hands back a changed copy of the preferences to the
 * caller.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Samsung style with comfortable density on a tall window (>= 600 dp) and moderate font scale.
@Composable
internal fun spaciousStyleHeadings(): Boolean {
    val prefs = LocalAppearancePreferences.current
    // containerSize is in pixels, so dividing by density gives dp. For example, 2400 px at density
    // 3.0 is 800 dp, which passes the 600 check. All four conditions must hold, so a font scale of
    // 1.5 turns the headings off on any window.
    return prefs.interfaceStyle == InterfaceStyle.SAMSUNG &&
        prefs.density == InterfaceDensity.COMFORTABLE &&
        LocalWindowInfo.current.containerSize.height / LocalDensity.current.density >= 600f &&
        LocalDensity.current.fontScale <= 1.3f
}

@Composable
internal fun midnightShape(baseRadius: Dp): RoundedCornerShape {
    val prefs = LocalAppearancePreferences.current
    // The when is used as a value, so it must cover every InterfaceStyle entry. Adding a style
    // breaks the build until it gets a branch here. With baseRadius 18.dp the results are 22, 26
    // and 18 dp.
    val radius = when (prefs.interfaceStyle) {
        InterfaceStyle.SAMSUNG -> baseRadius + 4.dp
        InterfaceStyle.IOS -> baseRadius + 8.dp
        InterfaceStyle.MIDNIGHT -> baseRadius
    }
    return RoundedCornerShape(radius)
}

@Composable
internal fun MidnightNavigationBar(content: @Composable RowScope.() -> Unit) {
    val style = LocalAppearancePreferences.current.interfaceStyle
    val colors = MaterialTheme.colorScheme
    // Insets and padding are applied on the outer Surface. In the IOS style this keeps the rounded
    // 32 dp pill clear of the system bar and 12 dp in from each side.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                horizontal = if (style == InterfaceStyle.IOS) 12.dp else 0.dp,
                vertical = if (style == InterfaceStyle.IOS) 6.dp else 0.dp,
            ),
        shape = RoundedCornerShape(if (style == InterfaceStyle.IOS) 32.dp else 0.dp),
        color = colors.surface,
        border = if (style == InterfaceStyle.IOS || LocalAppearancePreferences.current.highContrast) {
            BorderStroke(1.dp, colors.outline)
        } else {
            null
        },
    ) {
        // Zero insets and zero tonal elevation are set because the Surface already pads for the
        // system bar and sets the colour. Without them the bar would be padded twice and tinted
        // differently from its container.
        NavigationBar(
            containerColor = colors.surface,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
            content = content,
        )
    }
}

@Composable
internal fun InterfaceStylePicker(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // selectableGroup together with Role.RadioButton on each card lets accessibility services
    // announce the cards as one single-choice group.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Interface style",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Android adaptations with CarrierMSG colors. Your messages and privacy settings stay the same.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Cards appear in enum declaration order. Selection comes only from preferences, so
        // nothing changes on screen until the caller stores the copy and passes it back.
        InterfaceStyle.entries.forEach { style ->
            val selected = preferences.interfaceStyle == style
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onChange(preferences.copy(interfaceStyle = style)) },
                    ),
                shape = midnightShape(18.dp),
                color = if (selected) colors.surfaceVariant else colors.surface,
                border = BorderStroke(
                    1.dp,
                    if (selected) colors.primary else colors.outlineVariant,
                ),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(style.label, style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = style.detail,
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // onClick is null so the whole card's selectable handles the tap. This avoids
                    // a second, separate touch target on the radio button.
                    RadioButton(selected = selected, onClick = null)
                }
            }
        }
    }
}
