package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileReview

/** Dialog previewing how the given community profile card reads, saved or not. */
@Composable
private fun CommunityProfilePreview(
    profile: CommunityProfile,
    unsaved: Boolean = false,
    onClose: () -> Unit,
) {
    // Both the Done button and dismissal only call onClose. Nothing here saves or changes the
    // profile.
    AppAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.comm_card_done)) } },
        title = { Text(stringResource(R.string.comm_card_preview_title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // This heading is the only place that differs between saved and unsaved previews.
                // The card content below is the same either way.
                Text(
                    stringResource(if (unsaved) R.string.comm_card_unsaved_preview else R.string.comm_card_saved_preview),
                    style = MaterialTheme.typography.titleSmall,
                )
                // This notice is shown for every profile, whatever its fields hold.
                Text(
                    stringResource(R.string.comm_card_not_published_discovery_off),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // A name of only whitespace counts as blank and shows the placeholder, just like
                // an empty one.
                Text(
                    profile.name.ifBlank { stringResource(R.string.comm_card_no_name) },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(profile.introduction.ifBlank { stringResource(R.string.comm_card_no_introduction) })
                Text(profile.purpose.label, style = MaterialTheme.typography.titleSmall)
                // Sorting by label keeps the order the same however the interests were stored. An
                // empty set joins to an empty string, which falls through to the no-interests
                // text.
                Text(
                    profile.interests.sortedBy { it.label }.joinToString(" · ") { it.label }
                        .ifBlank { stringResource(R.string.comm_card_no_interests) },
                )
                HorizontalDivider()
                Text(stringResource(R.string.comm_card_your_matching), style = MaterialTheme.typography.titleSmall)
                // Each summary line and each hint gets its own Text, in the order the review
                // returns them.
                CommunityProfileReview.preferenceSummary(profile).forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                CommunityProfileReview.preparationHints(profile).forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    stringResource(R.string.comm_card_preview_note),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
