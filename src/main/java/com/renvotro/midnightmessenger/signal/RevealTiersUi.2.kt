package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the interest section for one audience tier. All state is hoisted, so the caller owns
 * these MutableStates.
 */
@Composable
private fun InterestSectionBody(
    audience: Audience,
    hasSaved: Boolean,
    scope: CoroutineScope,
    context: Context,
    address: String,
    editing: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(
                R.string.prof_interest_you_and_them,
                stringResource(tierNameRes(audience)),
            ),
            fontWeight = FontWeight.SemiBold,
        )

        // What this audience makes possible.
        when (audience) {
            Audience.CONTACTS -> Text(
                stringResource(R.string.prof_interest_connected_wallet),
                fontSize = AppType.bodySmall,
            )
            Audience.MUTUAL -> Text(
                stringResource(R.string.prof_interest_mutual),
                fontSize = AppType.bodySmall,
            )
            else -> Text(
                stringResource(R.string.prof_interest_basics),
                fontSize = AppType.bodySmall,
            )
        }

        // CONTACTS shows only its explanatory text, with no share or edit action.
        if (audience != Audience.CONTACTS) {
            // With saved data the user edits instead of sharing again. The edit button is also
            // disabled while a share is running.
            if (hasSaved) {
                // Tapping opens the inline field.
                OutlinedButton(
                    onClick = { setEditing(editing, true) },
                    enabled = !isDetailsOpen(detailsOpen),
                    content = { Text(stringResource(R.string.prof_interest_you_edit)) },
                )
            } else {
                // detailsOpen doubles as the busy flag. It is set before the coroutine starts, so
                // the buttons disable at once and a second tap cannot start another share while
                // one is running.
                Button(
                    onClick = {
                        setDetailsOpen(detailsOpen, true) // instant: collapse + spinner
                        setNote(note, null)
                        scope.launch {
                            val outcome = PilotRegistry.shareWithPilot(context, address)
                            setNote(note, outcome.note)
                            setDetailsOpen(detailsOpen, false)
                        }
                    },
                    enabled = !isDetailsOpen(detailsOpen),
                    content = { Text(stringResource(R.string.prof_sp_show_profile)) },
                )
            }
        }

        // Latest status note, if any.
        currentNote(note)?.let { line ->
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
    }
}

/**
 * Same share flow as the primary button, but leaves edit mode first. Unlike it, the old note stays
 * until the new outcome replaces it.
 */
private fun onSecondaryClick(
    scope: CoroutineScope,
    editing: MutableState<Boolean>,
    detailsOpen: MutableState<Boolean>,
    context: Context,
    address: String,
    note: MutableState<String?>,
) {
    // Closes the inline field first so it is not left open behind the spinner.
    setEditing(editing, false)
    setDetailsOpen(detailsOpen, true) // instant: collapse to spinner
    scope.launch {
        val outcome = PilotRegistry.shareWithPilot(context, address)
        setNote(note, outcome.note)
        setDetailsOpen(detailsOpen, false)
    }
}
