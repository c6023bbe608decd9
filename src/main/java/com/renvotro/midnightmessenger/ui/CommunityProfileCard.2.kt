/*
 * Loads a community profile through a suspend callback and shows it as a card that reads either as
 * loading, as a failure with a retry button, or as the loaded profile with name, introduction,
 * purpose, interests and an optional preference summary. The load runs in an effect keyed on a
 * retry counter, so raising the counter starts a fresh load. Local flags can swap the whole card
 * for an about view or an interests view, but only once a profile exists. Dismissal always goes
 * through the latest onDismiss, both when loading fails and from the "not now" button.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileReview

@Composable
internal fun CommunityProfileCard(
    onOpenProfile: suspend () -> CommunityProfile?,
    onDismiss: () -> Unit,
) {
    // Stays null until the callback returns a non-null profile; while it is null and no failure is
    // flagged, the card shows the opening text.
    var profile by remember { mutableStateOf<CommunityProfile?>(null) }
    var openFailed by remember { mutableStateOf(false) }
    var retryCount by remember { mutableIntStateOf(0) }
    var sheetVisible by remember { mutableStateOf(false) }
    var aboutVisible by remember { mutableStateOf(false) }
    var interestsVisible by remember { mutableStateOf(false) }
    var preferencesVisible by remember { mutableStateOf(false) }
    var discoveryNoticeVisible by remember { mutableStateOf(false) }
    // The effect is not restarted when the caller passes a new lambda, so it and closeCard read
    // the newest onDismiss through this holder.
    val onDismissState = rememberUpdatedState(onDismiss)

    // Clears the view flags before handing control to the caller's dismiss.
    val closeCard: () -> Unit = {
        sheetVisible = false
        aboutVisible = false
        interestsVisible = false
        onDismissState.value()
    }

    // Keyed on retryCount: the first composition loads with 0, and each retry tap (0 to 1, 1 to 2,
    // and so on) relaunches this block with a fresh attempt.
    LaunchedEffect(retryCount) {
        // Resetting first makes a retry show the opening text again, because profile is still null
        // during the new attempt.
        openFailed = false
        // Exceptions thrown by the callback are caught here and routed to onFailure instead of
        // escaping the effect.
        val opened = runCatching { onOpenProfile() }
        opened.onSuccess { opened_profile ->
            if (opened_profile != null) {
                profile = opened_profile
            } else {
                // A null result is handled the same as a thrown exception: the failure text is
                // shown and onDismiss is invoked.
                openFailed = true
                onDismissState.value()
            }
        }.onFailure {
            openFailed = true
            onDismissState.value()
        }
    }

    // Returning early replaces the whole card with the about view; if profile is still null the
    // flag is ignored and the normal card renders.
    if (aboutVisible) {
        val about_item_profile = profile
        if (about_item_profile != null) {
            AboutProfileCard(
                markdown = about_item_profile.about,
                onDismiss = { aboutVisible = false },
            )
            return
        }
    }
    // Checked after the about branch, so if both flags are set the about view wins.
    if (interestsVisible) {
        val interest_item_profile = profile
        if (interest_item_profile != null) {
            InterestDetails(
                interests = interest_item_profile.interests,
                onDismiss = { interestsVisible = false },
            )
            return
        }
    }

    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.PersonOutline,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = stringResource(R.string.comm_card_title), style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = stringResource(R.string.comm_card_on_phone),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Copying into a local lets the else branch below smart-cast it to non-null.
            val communityOpened = profile

            // Failure is checked before the profile, so the failure text and retry button take
            // precedence over the other states.
            if (openFailed) {
                Text(stringResource(R.string.comm_card_open_failed))
                TextButton(onClick = { retryCount += 1 }) { Text(stringResource(R.string.comm_card_retry)) }
            } else if (communityOpened == null) {
                Text(stringResource(R.string.comm_card_opening))
            } else {
                Text(
                    text = communityOpened.name.ifBlank { stringResource(R.string.comm_card_add_name) },
                    style = MaterialTheme.typography.titleMedium,
                )
                
                if (communityOpened.introduction.isNotBlank()) {
                    Text(communityOpened.introduction)
                }
                Text(communityOpened.purpose.label, color = MaterialTheme.colorScheme.primary)
                if (communityOpened.interests.isNotEmpty()) {
                    // Labels are sorted before joining, so interests labelled Music and Art render
                    // as "Art · Music".
                    Text(
                        communityOpened.interests.sortedBy { it.label }.joinToString(" · ") { it.label },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { sheetVisible = false; aboutVisible = true }) { Text(stringResource(R.string.comm_card_about)) }
                    OutlinedButton(onClick = { sheetVisible = false; interestsVisible = true }) { Text(stringResource(R.string.comm_card_interests)) }
                }
                TextButton(onClick = {
                    preferencesVisible = !preferencesVisible
                }) {
                    Text(
                        if (preferencesVisible) stringResource(R.string.comm_card_hide_preferences)
                        else stringResource(R.string.comm_card_show_preferences),
                    )
                }
                if (preferencesVisible) {
                    // Each string in the summary becomes its own small text line.
                    CommunityProfileReview.preferenceSummary(communityOpened).forEach { item ->
                        Text(
                            text = item,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The notice only ever turns on here; nothing in this card hides it again.
                TextButton(onClick = {
                    discoveryNoticeVisible = true
                }) { Text(stringResource(R.string.comm_card_discovery)) }
                if (discoveryNoticeVisible) {
                    Text(
                        stringResource(R.string.comm_card_discovery_off),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Placed outside the state branches, so this button appears while loading, after a
            // failure and once loaded.
            TextButton(onClick = closeCard) { Text(stringResource(R.string.comm_card_not_now)) }
        }
    }

}
