/*
 * Renders the setting for little moments as a heading, an explanation, one radio row per
 * LittleMoments entry and a closing note. The picker keeps no state of its own. The checked row
 * comes from preferences.littleMoments, and a tap only reports a copied AppearancePreferences
 * through onChange. The check mark therefore moves only once the caller passes the new value back
 * in.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

/**
 * Uses 56dp full-row radio items so accessibility sees one
 * mutually-exclusive selection.
 */
@Composable
fun LittleMomentsPicker(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val haptic = rememberAppHaptic()
    Text(
        text = stringResource(R.string.main_moments_title),
        modifier = Modifier.padding(horizontal = 20.dp),
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = stringResource(R.string.main_moments_detail),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = colors.onSurfaceVariant,
        fontSize = AppType.labelMedium,
    )
    // selectableGroup on the parent makes accessibility treat the selectable rows below as one set
    // of choices.
    Column(modifier = Modifier.selectableGroup()) {
        // Rows appear in the enum's declaration order.
        LittleMoments.entries.forEach { moments ->
            val (titleRes, detailRes) = when (moments) {
                // This when is used as a value, so it must cover every entry; a new LittleMoments
                // constant will not compile until it gets its title and detail strings here.
                LittleMoments.LIVELY -> R.string.main_moments_lively to
                    R.string.main_moments_lively_detail
                LittleMoments.GENTLE -> R.string.main_moments_gentle to
                    R.string.main_moments_gentle_detail
                LittleMoments.OFF -> R.string.main_moments_off to
                    R.string.main_moments_off_detail
            }
            val selected = preferences.littleMoments == moments
            // The whole row takes the click. The haptic fires only when switching options, but
            // onChange still runs when the chosen row is tapped again, passing an unchanged value.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .selectable(
                        selected = selected, onClick = {
                            if (!selected) haptic(AppHaptic.SELECT)
                            onChange(preferences.copy(littleMoments = moments))
                        }, role = Role.RadioButton,
                    )
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the texts the remaining width and pushes the radio button to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(stringResource(titleRes))
                    Text(
                        stringResource(detailRes),
                        color = colors.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                }
                // A null onClick leaves the row's selectable modifier as the only click target.
                RadioButton(selected = selected, onClick = null)
            }
        }
    }
    Text(
        text = stringResource(R.string.main_moments_note),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = colors.onSurfaceVariant,
        fontSize = AppType.labelMedium,
    )
}
