/*
 * Shows a two-stage admin dialog for one directory listing: an edit stage, then a review stage,
 * chosen by whether pending holds a built OfficialForm. The edit inputs are seeded once from the
 * listing and kept in remembered state, so they survive recomposition and the trip to review and
 * back. Review runs OfficialForm.from on the inputs, and a non-null form switches the dialog to a
 * summary of the changes. Confirming saves through CommunityDirectoryApi.adminMarkOfficial on the
 * composition's coroutine scope. Success reports onDone(true), a failed save returns to the edit
 * stage, and cancelling from the edit stage reports onDone(false).
 */
package com.renvotro.midnightmessenger.signal

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * Admin dialog for marking a listing official and editing its order, category,
 * adults-only mode and host, with a review step before saving.
 */
@Composable
fun MarkOfficialDialog(listing: DirectoryCommunity, onDone: (changed: Boolean) -> Unit) {
    // Captured once and used for category labels, the review summary, and the toast and getString
    // calls inside the save coroutine.
    val context = LocalContext.current
    // Tied to this composition, so closing the dialog mid-save cancels the coroutine before
    // working is reset or onDone runs.
    val scope = rememberCoroutineScope()

    // Always starts on, whatever the listing's current state; it is passed to OfficialForm.from as
    // official, and switching it off hides the order field.
    var enabled by remember { mutableStateOf(true) }
    // Pre-filled with the listing's current order; values outside 1..99 start blank.
    var orderText by remember {
        // For example, an order of 7 becomes "7" and 150 becomes "".
        mutableStateOf(listing.order.takeIf { it in 1..99 }?.toString().orEmpty())
    }
    // Pre-filled with the current category; anything not in CATEGORIES starts as none.
    var category by remember {
        mutableStateOf(listing.category.takeIf { it in OfficialForm.CATEGORIES })
    }
    // Pre-filled with the current adults-only state.
    var adultsOnly by remember { mutableStateOf(listing.ageGated) }
    // A missing host becomes an empty field; the original hostUsername is passed separately as
    // currentHost so the form can be compared against it.
    var host by remember { mutableStateOf(listing.hostUsername.orEmpty()) }
    // Holds a string resource id from OfficialForm.from; null shows no message.
    var orderError by remember { mutableStateOf<Int?>(null) }
    // Null means the edit stage is showing; a built form means the review stage.
    var pending by remember { mutableStateOf<OfficialForm?>(null) }
    // True while the save request is in flight; it disables Confirm and Back and blocks dismissal.
    var working by remember { mutableStateOf(false) }

    // A local copy lets the else branch treat the form as non-null, since the delegated state
    // property cannot be smart-cast.
    val form = pending
    if (form == null) {
        AppAlertDialog(
            onDismissRequest = { onDone(false) },
            title = { Text(stringResource(R.string.comm_official_dialog_title, listing.handle)) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.comm_official), modifier = Modifier.weight(1f))
                        Switch(checked = enabled, onCheckedChange = { enabled = it })
                    }
                    // Hiding the field keeps orderText, and the hidden value is still passed to
                    // OfficialForm.from.
                    if (enabled) {
                        // The input is cut to its digits and then to two characters, so "a1b23"
                        // becomes "12". That keeps the text within 0..99, and "0" or "00" can
                        // still be typed.
                        OutlinedTextField(
                            value = orderText,
                            onValueChange = {
                                orderText = it.filter(Char::isDigit).take(2)
                            },
                            label = { Text(stringResource(R.string.comm_official_order)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    // Category - how this listing is grouped under the purpose tabs.
                    Text(
                        stringResource(R.string.comm_category_title),
                        fontSize = AppType.bodySmall,
                    )
                    // Scrolls sideways so every category chip stays reachable on narrow screens.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The none chip is selected exactly when category is null.
                        FilterChip(
                            selected = category == null,
                            onClick = { category = null },
                            label = { Text(stringResource(R.string.comm_category_none)) },
                        )
                        // One chip per slug, labelled through Interests.categoryLabel; selecting
                        // one replaces the previous choice.
                        OfficialForm.CATEGORIES.forEach { slug ->
                            FilterChip(
                                selected = category == slug,
                                onClick = { category = slug },
                                label = { Text(Interests.categoryLabel(context, slug)) },
                            )
                        }
                    }
                    // Adults-only switch.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(stringResource(R.string.comm_official_adults_only))
                            Text(
                                stringResource(R.string.comm_official_adults_only_detail),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppType.labelMedium,
                            )
                        }
                        Switch(checked = adultsOnly, onCheckedChange = { adultsOnly = it })
                    }
                    // Warn when adults-only is on but the category is not singles.
                    if (adultsOnly && category != "singles") {
                        // This warning is advisory only, because the Review button does not check
                        // it.
                        Text(
                            stringResource(R.string.comm_official_adults_warning),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppType.labelMedium,
                        )
                    }
                    // Only the length is capped here, at 33 characters; other host rules are left
                    // to OfficialForm.from.
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it.take(33) },
                        label = { Text(stringResource(R.string.comm_official_host)) },
                        supportingText = { Text(stringResource(R.string.comm_official_host_hint)) },
                        singleLine = true,
                    )
                    // Show why the form was refused.
                    orderError?.let {
                        // it is the resource id stored in orderError.
                        Text(
                            stringResource(it),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppType.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // Validate and build the form.
                        val (err, built) = OfficialForm.from(
                            official = enabled,
                            orderText = orderText,
                            category = category,
                            adultsOnly = adultsOnly,
                            hostText = host,
                            currentHost = listing.hostUsername,
                        )
                        orderError = err
                        pending = built
                    },
                ) { Text(stringResource(R.string.comm_review)) }
            },
            dismissButton = {
                TextButton(onClick = { onDone(false) }) { Text(stringResource(R.string.comm_cancel)) }
            },
        )
    } else {
        // Only decides the title, between the mark and unmark confirmations.
        val isMark = form.official
        // Outside taps are ignored while saving; otherwise they return to the edit stage with all
        // inputs intact.
        AppAlertDialog(
            onDismissRequest = { if (!working) pending = null },
            title = {
                Text(
                    stringResource(
                        if (isMark) R.string.comm_official_confirm_mark
                        else R.string.comm_official_confirm_unmark,
                        listing.handle,
                    ),
                )
            },
            // Spell out exactly what will change.
            text = {
                Text(
                    OfficialForm.summary(context, form, listing.hostUsername)
                        .joinToString("\n"),
                )
            },
            confirmButton = {
                Button(
                    enabled = !working,
                    onClick = {
                        working = true
                        scope.launch {
                            // Suspends until the request finishes; the result is a Result whose
                            // success or failure drives the message and the next stage.
                            val res = CommunityDirectoryApi.adminMarkOfficial(listing.id, form)
                            // Reset before reporting, so a failed save leaves the buttons usable
                            // again.
                            working = false
                            // On failure the toast text comes from CommunityDirectoryApi.problem
                            // for the thrown error.
                            val msg = res.fold(
                                onSuccess = {
                                    context.getString(R.string.comm_official_saved, listing.handle)
                                },
                                onFailure = { CommunityDirectoryApi.problem(it) },
                            )
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            // A success closes the dialog with changed set to true. A failure
                            // clears pending, dropping back to the edit stage so the inputs can be
                            // corrected.
                            if (res.isSuccess) onDone(true) else pending = null
                        }
                    },
                ) {
                    // The label switches to saving while the request runs.
                    Text(
                        stringResource(
                            if (working) R.string.comm_saving else R.string.comm_confirm,
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }, enabled = !working) {
                    // Going back discards only the built form; the edited values stay in their
                    // remembered state.
                    Text(stringResource(R.string.comm_back))
                }
            },
        )
    }
}
