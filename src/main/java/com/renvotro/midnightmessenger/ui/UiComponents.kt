/*
 * Provides three Compose building blocks for settings-style screens: a themed button, a switch
 * row, and a collapsible section. MidnightButton and DetailSection read LocalAppearancePreferences
 * to pick shapes, padding and borders. MidnightButton and PreferenceToggle hold no state of their
 * own and report clicks and toggles to the caller. DetailSection keeps its own saveable expanded
 * flag and a saveable state holder for its body. The body's state therefore survives collapsing
 * and configuration changes.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Wraps the Material Button with the app's shape, minimum height and press-scale effect; the
 * default colors are read from the current theme at composition time.
 */
@Composable
fun MidnightButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer
    ),
    content: @Composable RowScope.() -> Unit
) {
    // The same remembered source goes to pressScale and to Button, so the scale effect sees the
    // button's own presses; if each had its own source, pressScale would never see a press.
    val interactionSource = remember { MutableInteractionSource() }
    val appearance = LocalAppearancePreferences.current
    // The SAMSUNG style uses the theme's large shape, and every other style gets the pill-shaped
    // CircleShape.
    val shape = if (appearance.interfaceStyle == InterfaceStyle.SAMSUNG) {
        MaterialTheme.shapes.large
    } else {
        CircleShape
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .pressScale(interactionSource),
        enabled = enabled,
        shape = shape,
        colors = colors,
        interactionSource = interactionSource,
        content = content
    )
}

/**
 * Makes the whole row the tap target for the switch; passing helpKey adds a help button next to
 * the switch and a hold gesture on the row.
 */
@Composable
fun PreferenceToggle(
    title: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    helpKey: String? = null
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // Above 1.15 counts as enlarged text. For example, a system scale of 1.3 forces the stacked
    // layout, while 1.0 or exactly 1.15 does not.
    val largeFont = density.fontScale > 1.15f
    // Takes a modifier so the same title and detail column can get weight(1f) in the side-by-side
    // row or fillMaxWidth when stacked.
    val labels: @Composable (Modifier) -> Unit = { contentModifier ->
        Column(modifier = contentModifier) {
            Text(
                text = title,
                color = colors.onSurface,
                fontSize = AppType.bodyLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = detail,
                color = colors.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
        }
    }
    // The switch sits at the end of a fixed 72dp box at least 56dp tall, so switches line up
    // across rows whatever the label length.
    val control: @Composable () -> Unit = {
        if (helpKey != null) SettingHelpButton(helpKey)
        Box(
            modifier = Modifier
                .width(72.dp)
                .heightIn(min = 56.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // With a null onCheckedChange the switch only displays state; taps go to the row's
            // toggleable, so there is one click target and one announced control.
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.onPrimaryContainer,
                    checkedTrackColor = colors.primaryContainer,
                    checkedBorderColor = colors.primary
                )
            )
        }
    }
    // The help hold is chained before fillMaxWidth and toggleable, and only when a help key is
    // given.
    val base = if (helpKey != null) modifier.settingHelpHold(helpKey) else modifier
    BoxWithConstraints(
        modifier = base
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .padding(vertical = 10.dp)
    ) {
        // Stack the labels above the switch when text is enlarged or space is narrow.
        if (largeFont || maxWidth < 300.dp) {
            // The stacked layout puts the labels at full width, then a row with an On/Off text and
            // the control. At a normal font, a maxWidth of 280dp also lands here because it is
            // under 300dp.
            Column {
                labels(Modifier.fillMaxWidth())
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Spells out the state in words because the switch is no longer beside its
                    // labels; weight(1f) pushes the control to the right edge.
                    Text(
                        text = if (checked) "On" else "Off",
                        modifier = Modifier.weight(1f),
                        color = colors.onSurfaceVariant
                    )
                    control()
                }
            }
        } else {
            // The side-by-side layout gives the labels whatever width remains after the 16dp
            // spacer and the fixed-width control.
            Row(verticalAlignment = Alignment.CenterVertically) {
                labels(Modifier.weight(1f))
                Spacer(modifier = Modifier.width(16.dp))
                control()
            }
        }
    }
}

/**
 * Shows a tappable header card with title, summary and a rotating chevron, and reveals the content
 * below it with an animation when expanded.
 */
@Composable
fun DetailSection(title: String, summary: String, content: @Composable ColumnScope.() -> Unit) {
    // Saved across configuration changes and keyed on title, so the section resets to collapsed
    // when its title changes.
    var expanded by rememberSaveable(title) { mutableStateOf(false) }
    // AnimatedVisibility drops the body when collapsed; this holder keeps the body's
    // rememberSaveable state so reopening restores it.
    val stateHolder = rememberSaveableStateHolder()
    val colors = MaterialTheme.colorScheme
    val reduceMotion = rememberReducedMotion()
    val prefs = LocalAppearancePreferences.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 5.dp)
                .semantics(mergeDescendants = false) {
                    // Announces the current state, while onClickLabel below names the action a tap
                    // will perform.
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                }
                .pressFeedback(
                    role = Role.Button,
                    onClickLabel = if (expanded) "Collapse" else "Expand"
                ) { expanded = !expanded },
            shape = MaterialTheme.shapes.large,
            color = colors.surface,
            border = if (prefs.highContrast) BorderStroke(1.dp, colors.outline) else null
        ) {
            // Compact density takes priority over the Samsung style: compact with Samsung gets
            // 12dp, Samsung at normal density gets 20dp, and any other case gets 16dp.
            Row(
                modifier = Modifier.padding(
                    if (prefs.density == InterfaceDensity.COMPACT) 12.dp
                    else if (prefs.interfaceStyle == InterfaceStyle.SAMSUNG) 20.dp
                    else 16.dp
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = colors.onSurface,
                        fontSize = AppType.bodyLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = summary,
                        color = colors.onSurfaceVariant,
                        fontSize = AppType.bodySmall,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Turns the chevron 180 degrees when expanded so it points up; reduceMotion and
                // 220 are passed to Motion.standard.
                val rotation by animateFloatAsState(
                    targetValue = if (expanded) 180f else 0f,
                    animationSpec = Motion.standard(reduceMotion, 220),
                    label = "detail-chevron"
                )
                // No content description is needed because the header already carries the state
                // description and click label.
                Icon(
                    imageVector = Icons.Default.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer { rotationZ = rotation },
                    tint = colors.primary
                )
            }
        }
        // With reduced motion the body appears and disappears at once. Otherwise it fades while
        // expanding or shrinking vertically, and false is passed to Motion because the reduced
        // case is already handled here.
        AnimatedVisibility(
            visible = expanded,
            enter = if (reduceMotion) EnterTransition.None else fadeIn(
                animationSpec = Motion.enter(false, 220)
            ) + expandVertically(
                animationSpec = Motion.enter(false, 220)
            ),
            exit = if (reduceMotion) ExitTransition.None else fadeOut(
                animationSpec = Motion.exit(false)
            ) + shrinkVertically(
                animationSpec = Motion.exit(false)
            )
        ) {
            // A fixed key is enough because each DetailSection has its own holder with a single
            // child.
            stateHolder.SaveableStateProvider("details") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    content = content
                )
            }
        }
    }
}
