/*
 * Shows device contacts whose phone numbers match a typed query and lets the user pick one.
 * DialSuggestionsView turns a pick into a call, NumberContactSuggestions owns the loading state
 * and chooses what to show, and DialSuggestionRows draws each match as a clickable row. A load
 * runs only while the screen is RESUMED, contact permission is granted and DialSuggestions.digits
 * finds digits in the query. Results are dropped whenever the lifecycle leaves RESUMED or an input
 * changes. A click is checked again against the current query, lifecycle and permission before it
 * reaches the caller.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.AndroidDialSuggestions
import com.renvotro.midnightmessenger.contacts.DialSuggestion
import com.renvotro.midnightmessenger.contacts.DialSuggestions
import com.renvotro.midnightmessenger.contacts.PhoneContact
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

@Composable
fun DialSuggestionsView(
    query: String,
    onCall: (String) -> Unit,
) {
    // Reuses the generic suggestion list with the call label and icon, and hands the caller only
    // the chosen row's number.
    NumberContactSuggestions(
        query = query,
        actionLabel = stringResource(R.string.call_review_call),
        actionIcon = Icons.Default.Call,
        onSelect = { onCall(it.number) },
    )
}

@Composable
fun NumberContactSuggestions(
    query: String,
    modifier: Modifier = Modifier,
    actionLabel: String = stringResource(R.string.call_message_contact),
    actionIcon: ImageVector = Icons.Default.ChatBubbleOutline,
    enabled: Boolean = true,
    onSelect: (DialSuggestion) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each increment restarts the load effect below, so it runs again after the permission request
    // returns and when the user taps retry.
    var loadKey by remember { mutableIntStateOf(0) }
    var rows by remember { mutableStateOf(emptyList<DialSuggestion>()) }
    // Holds the query that the current rows belong to, or null when no rows are held; comparing it
    // with query tells a finished load from a pending or stale one.
    var loaded by remember { mutableStateOf<String?>(null) }
    // Stays true until the effect has checked permission, so the allow button appears only after a
    // real check.
    var allowed by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Scrolls back to the top for each new query so a new result list is not shown part-way down.
    LaunchedEffect(query) {
        scroll.scrollTo(0)
    }
    // The callback bumps loadKey, which restarts the effect so it checks permission again.
    val ask =
        rememberPermissionAsk(PermissionKind.CONTACTS) {
            loadKey += 1
        }
    // Any change of query, loadKey, lifecycle or enabled cancels the running load and starts a new
    // one; repeatOnLifecycle runs the block on each resume and cancels it when RESUMED is left.
    LaunchedEffect(query, loadKey, lifecycle, enabled) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Resetting at each start ensures rows from an earlier query or resume are never shown
            // as current.
            rows = emptyList()
            loaded = null
            failed = false
            allowed =
                context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
            try {
                // With no digits, or when disabled or denied, nothing is read and the block just
                // waits.
                if (enabled && allowed && DialSuggestions.digits(query) != null) {
                    // Short pause before reading; typing another character changes query, which
                    // cancels this wait, so only a pause in typing triggers a read.
                    delay(180)
                    rows = AndroidDialSuggestions.read(context.applicationContext, query)
                    loaded = query
                }
                // Keep the results while resumed; they are cleared once the lifecycle leaves RESUMED.
                awaitCancellation()
            } catch (e: CancellationException) {
                // Rethrown so cancellation on pause or on a key change is not mistaken for a read
                // failure.
                throw e
            } catch (_: Exception) {
                // Any other error from the read switches the view to the retry button.
                failed = true
            } finally {
                // Runs on cancellation and on failure alike, so a failure leaves failed true with
                // no rows.
                rows = emptyList()
                loaded = null
            }
        }
    }
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(scroll),
    ) {
        // Branch order sets priority: missing permission, then failure, then a pending load, then
        // results.
        if (!allowed) {
            TextButton(
                onClick = { ask.launch(Manifest.permission.READ_CONTACTS) },
                enabled = enabled,
            ) {
                Text(stringResource(R.string.call_allow_contact_matches))
            }
        } else if (failed) {
            TextButton(
                onClick = { loadKey += 1 },
                enabled = enabled,
            ) {
                Text(stringResource(R.string.call_retry_contact_matches))
            }
        } else if (enabled && loaded != query && DialSuggestions.digits(query) != null) {
            Text(
                stringResource(R.string.call_finding_contacts),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (loaded == query) {
            if (rows.isEmpty()) {
                Text(
                    stringResource(R.string.call_no_matching_contacts),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The click checks enabled, freshness, resume state, permission and
            // DialSuggestions.matches again, because the state can change between drawing a row
            // and tapping it.
            DialSuggestionRows(
                rows = rows,
                onCall = { row ->
                    if (
                        enabled &&
                        loaded == query &&
                        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED &&
                        DialSuggestions.matches(query, row.number)
                    ) {
                        onSelect(row)
                    }
                },
                photo = ComposableSingletonsDialSuggestionsView.lambda_1252472367,
                actionLabel = actionLabel,
                actionIcon = actionIcon,
            )
        }
    }
}

/**
 * Draws every row at once rather than lazily; scrolling comes from the caller's layout.
 */
@Composable
fun DialSuggestionRows(
    rows: List<DialSuggestion>,
    onCall: (DialSuggestion) -> Unit,
    photo: @Composable (PhoneContact) -> Unit = {},
    actionLabel: String = stringResource(R.string.call_review_call),
    actionIcon: ImageVector = Icons.Default.Call,
) {
    // Keying by contact lookup and number gives a contact with two numbers two separate slots and
    // keeps each row's state with that row when the list changes.
    rows.forEach { suggestion ->
        key(suggestion.contact.lookup, suggestion.number) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clickable(
                            onClickLabel = actionLabel,
                            role = Role.Button,
                        ) {
                            onCall(suggestion)
                        }
                        .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The default photo draws nothing, so rows work without one.
                photo(suggestion.contact)
                Column(Modifier.weight(1f)) {
                    Text(
                        suggestion.contact.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Shows the label text and the number joined by a middle dot.
                    Text(
                        "${contactLabelText(suggestion.label)} · ${suggestion.number}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // No content description, since the row's click label already names the action.
                Icon(
                    actionIcon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
