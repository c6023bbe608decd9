/*
 * Renders a settings section where the user picks the Community layout stored in
 * AppearancePreferences. The picker keeps no state of its own: it reads the current layout from
 * the preferences passed in and reports a choice by calling onChange with a copy of them. The
 * caller must store that copy and recompose for the selection to move. The two header texts and
 * the row column are placed straight into the caller's layout, with no wrapper around them.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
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
 * Choice of the Community surface density — "Roomy" vs "Compact": a title and detail header,
 * then a selectable group with one row per [CommunityLayout] (a label plus a subtitle) and a
 * radio control reflecting the current selection.
 */
@Composable
fun CommunityLayoutPicker(
    preferences: AppearancePreferences,
    onChange: (AppearancePreferences) -> Unit,
) {
    // Read once and shared by the header detail and every row subtitle, so they all use the same
    // muted color.
    val subtleColor = MaterialTheme.colorScheme.onSurfaceVariant
    val haptic = rememberAppHaptic()

    Text(
        text = stringResource(R.string.main_community_layout_title),
        modifier = Modifier.padding(horizontal = 20.dp),
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = stringResource(R.string.main_community_layout_detail),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = subtleColor,
        fontSize = AppType.labelMedium,
    )

    // selectableGroup lets accessibility services treat the rows below as one radio group.
    Column(modifier = Modifier.selectableGroup()) {
        // Rows follow the enum's entry order. Both when blocks must be exhaustive, so a new
        // CommunityLayout value will not compile until it has label and detail strings.
        CommunityLayout.entries.forEach { layout ->
            val labelRes =
                when (layout) {
                    CommunityLayout.ROOMY -> R.string.main_community_layout_roomy
                    CommunityLayout.COMPACT -> R.string.main_community_layout_compact
                }
            val detailRes =
                when (layout) {
                    CommunityLayout.ROOMY -> R.string.main_community_layout_roomy_detail
                    CommunityLayout.COMPACT -> R.string.main_community_layout_compact_detail
                }
            // Only the row equal to preferences.communityLayout is marked selected.
            val rowSelected = preferences.communityLayout == layout
            // The whole row is the click target. If the current layout is ROOMY, tapping COMPACT
            // plays SELECT and emits a copy with COMPACT. Tapping ROOMY again plays no haptic but
            // still emits an unchanged copy.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = rowSelected,
                            onClick = {
                                if (!rowSelected) haptic(AppHaptic.SELECT)
                                onChange(preferences.copy(communityLayout = layout))
                            },
                            role = Role.RadioButton,
                        ).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the texts take the remaining width, which keeps the radio at the
                // row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(labelRes))
                    Text(
                        text = stringResource(detailRes),
                        color = subtleColor,
                        fontSize = AppType.labelMedium,
                    )
                }
                // onClick is null so the radio adds no second click target; the row's selectable
                // handles every tap.
                RadioButton(selected = rowSelected, onClick = null)
            }
        }
    }
}
