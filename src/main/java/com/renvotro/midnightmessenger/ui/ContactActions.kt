/*
 * Shows a dialog for one phone contact where the user picks a number to message or call, or
 * exports the contact as a vCard file through the system document creator. Remembered state picks
 * the stage the body shows: a non-null review shows the preview, a loaded card with choosingFields
 * shows field toggles, and otherwise the number list appears. Contact actions load in a
 * LaunchedEffect that reruns on every resume and on each reloadKey bump. A reload also clears
 * export state unless work is running. Background work sets busy, and busy or a pending picker
 * request locks the buttons and dismissal; choosing Call swaps the dialog for a carrier call
 * review.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactActionSnapshot
import com.renvotro.midnightmessenger.contacts.ContactCard
import com.renvotro.midnightmessenger.contacts.ContactExportOptions
import com.renvotro.midnightmessenger.contacts.ContactExportReview
import com.renvotro.midnightmessenger.contacts.PhoneContact
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import com.renvotro.midnightmessenger.contacts.PhoneContacts
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ContactActions(contact: PhoneContact, onMessage: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // These three are keyed on contact.lookup, so passing a different contact resets them; the
    // states below use plain remember and keep their values across a contact change, including the
    // chosen export options.
    var actions by remember(contact.lookup) { mutableStateOf<ContactActionSnapshot?>(null) }
    var selectedNumber by remember(contact.lookup) { mutableStateOf<String?>(null) }
    var showDetails by remember(contact.lookup) { mutableStateOf(false) }
    // Holds the full details from PhoneContacts.details; its list sizes fill the toggle labels,
    // and options.select trims it into the export.
    var snapshot by remember { mutableStateOf<ContactCard?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Bumped by Refresh and Retry; as a LaunchedEffect key, each change cancels the running load
    // and starts a new one.
    var reloadKey by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var options by remember { mutableStateOf(ContactExportOptions()) }
    var choosingFields by remember { mutableStateOf(false) }
    var review by remember { mutableStateOf<ContactExportReview?>(null) }
    // Holds the review handed to the file picker between launch and result, while review is what
    // the screen shows; keeping both lets the result write exactly what was approved.
    var pending by remember { mutableStateOf<ContactExportReview?>(null) }
    var busy by remember { mutableStateOf(false) }
    var carrierNumber by remember { mutableStateOf<String?>(null) }
    // The dialog stays locked while work runs or a file picker waits for its result.
    val locked = busy || pending != null
    // The callback reads and clears pending first, so the dialog unlocks whether the user saves or
    // cancels. A null uri means the picker was cancelled and nothing is written. A uri arriving
    // after pending was cleared, which a reload does when busy is false, shows the expired message
    // instead of writing.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/vcard"),
    ) { uri ->
        val exportReview = pending
        pending = null
        if (uri != null && exportReview != null) {
            busy = true
            // busy keeps the dialog locked until the write on the IO dispatcher finishes; a
            // failure's message becomes the error text.
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { writeApprovedContacts(context, uri, exportReview) }
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    busy = false
                }
            }
        } else if (uri != null) {
            error = context.getString(R.string.call_export_review_expired)
        }
    }

    // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels it
    // when it drops below, so returning from the file picker, the contact editor or another app
    // reloads the contact.
    LaunchedEffect(contact.lookup, reloadKey, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loading = true
            error = null
            try {
                val loaded = withContext(Dispatchers.IO) { PhoneContacts.actions(context, contact) }
                actions = loaded
                // A fresh load drops any export that is not running work, so the snapshot, review
                // and pending request are cleared together and stay in step.
                if (!busy) {
                    snapshot = null
                    review = null
                    pending = null
                    choosingFields = false
                }
                // Only the first successful load picks a default, the first number with a non-null
                // recipient; later reloads keep the user's choice. If no number has a recipient it
                // stays null, and Message and Call stay disabled.
                if (selectedNumber == null) {
                    selectedNumber = loaded.numbers.firstOrNull { it.recipient != null }?.recipient
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    // Copied into plain locals because delegated vars cannot be smart-cast, and the branches below
    // need non-null values.
    val card = snapshot
    val exportReview = review

    // While a call number is set, the whole dialog is replaced by the carrier review and this
    // function returns early; that review's callback clears carrierNumber to come back here.
    if (carrierNumber != null) {
        CarrierCallReview(carrierNumber!!) { carrierNumber = null }
        return
    }

    AppAlertDialog(
        onDismissRequest = { if (!locked) onClose() },
        confirmButton = {
            TextButton(onClick = onClose, enabled = !locked) { Text(stringResource(R.string.action_close)) }
        },
        dismissButton = {
            if (choosingFields || exportReview != null) {
                // Steps back one stage: from the review back to the field toggles, since snapshot
                // and choosingFields are still set, and from the toggles back to the number list.
                TextButton(
                    onClick = {
                        if (review != null) review = null else choosingFields = false
                        error = null
                    },
                    enabled = !locked,
                ) {
                    Text(stringResource(if (exportReview != null) R.string.call_export_change_fields else R.string.action_back))
                }
            }
        },
        title = {
            Text(
                if (exportReview != null) stringResource(R.string.call_export_review_title)
                else actions?.name ?: stringResource(R.string.call_details_title),
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The branch order sets which stage wins: review over field choice, and field
                // choice over the action list.
                if (exportReview != null) {
                    Text(stringResource(R.string.call_export_only_fields))
                    ContactExportPreview(exportReview.card)
                    Text(stringResource(R.string.call_export_not_encrypted))
                    // pending is set before launch so the dialog locks while the picker is open.
                    // If launch throws, for example when no app handles creating a document,
                    // pending is cleared and a message shown. The string passed to launch is the
                    // suggested file name.
                    MidnightButton(
                        onClick = {
                            pending = exportReview
                            error = null
                            try { exporter.launch("midnight-contact.vcf") }
                            catch (_: Exception) {
                                pending = null
                                error = context.getString(R.string.call_export_no_picker)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                    ) { Text(stringResource(if (busy) R.string.call_export_writing else R.string.call_export_choose_file)) }
                } else if (card != null && choosingFields) {
                    Text(stringResource(R.string.call_export_name_included))
                    // Each label shows the card's count, for example 3 numbers; each toggle flips
                    // one flag through copy and leaves the others as they were.
                    PreferenceToggle(stringResource(R.string.call_export_numbers, card.numbers.size), stringResource(R.string.call_export_numbers_note), options.numbers, { options = options.copy(numbers = it) }, enabled = !locked)
                    PreferenceToggle(stringResource(R.string.call_export_emails, card.emails.size), stringResource(R.string.call_export_emails_note), options.emails, { options = options.copy(emails = it) }, enabled = !locked)
                    PreferenceToggle(stringResource(R.string.call_export_addresses, card.addresses.size), stringResource(R.string.call_export_addresses_note), options.addresses, { options = options.copy(addresses = it) }, enabled = !locked)
                    PreferenceToggle(stringResource(R.string.call_export_organizations, card.organizations.size), stringResource(R.string.call_export_organizations_note), options.organizations, { options = options.copy(organizations = it) }, enabled = !locked)
                    PreferenceToggle(stringResource(R.string.call_export_photo), stringResource(if (card.photoPng == null) R.string.call_export_photo_none else R.string.call_export_photo_note), options.photo, { options = options.copy(photo = it) }, enabled = !locked)
                    Text(stringResource(R.string.call_export_vcard_note), style = MaterialTheme.typography.bodySmall)
                    // The selection is taken from options at click time, then buildExportReview
                    // runs on the Default dispatcher; a non-null result switches the body to the
                    // preview stage.
                    MidnightButton(
                        onClick = {
                            val selected = options.select(card)
                            busy = true
                            error = null
                            scope.launch {
                                try {
                                    review = withContext(Dispatchers.Default) { buildExportReview(selected) }
                                } catch (e: Exception) {
                                    error = e.message
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                    ) { Text(stringResource(if (busy) R.string.call_export_preparing else R.string.call_export_review_fields)) }
                } else if (actions != null) {
                    ContactPhoto(contact, reloadKey)
                    val numbers = actions!!.numbers
                    if (numbers.isEmpty()) Text(stringResource(R.string.call_no_phone_number))
                    numbers.forEach { choice ->
                        val recipient = choice.recipient
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Radio buttons appear only when there is more than one number; a
                            // single number relies on the default chosen at load. A number without
                            // a recipient cannot be selected.
                            if (numbers.size > 1) RadioButton(selected = recipient != null && selectedNumber == recipient, onClick = { selectedNumber = recipient }, enabled = recipient != null && !locked)
                            Column(Modifier.weight(1f)) {
                                Text(choice.label.ifBlank { stringResource(R.string.call_contact_phone) }, style = MaterialTheme.typography.labelMedium)
                                Text(choice.number, style = MaterialTheme.typography.bodyLarge)
                                if (recipient == null) Text(stringResource(R.string.call_details_edit_number), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    if (actions!!.limited) Text(stringResource(R.string.call_details_more_numbers), style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Message hands the selected recipient to onMessage, and Call stores it in
                        // carrierNumber, which switches to the carrier review on the next
                        // composition.
                        MidnightButton(onClick = { selectedNumber?.let { onMessage(it) } }, modifier = Modifier.weight(1f), enabled = selectedNumber != null && !locked) { Text(stringResource(R.string.action_message)) }
                        OutlinedButton(onClick = { carrierNumber = selectedNumber }, modifier = Modifier.weight(1f), enabled = selectedNumber != null && !locked) { Text(stringResource(R.string.action_call)) }
                    }
                    // Not disabled by locked, so details can be shown or hidden while work runs.
                    TextButton(onClick = { showDetails = !showDetails }) { Text(stringResource(if (showDetails) R.string.call_details_less else R.string.action_more)) }
                    if (showDetails) {
                        Text(stringResource(R.string.call_details_not_identity), style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.call_details_calls_phone_app), style = MaterialTheme.typography.bodySmall)
                        // Loads the full details on the IO dispatcher and only then enters field
                        // choice; on failure the dialog stays on the list with the error shown.
                        TextButton(
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    try {
                                        snapshot = withContext(Dispatchers.IO) { PhoneContacts.details(context, contact) }
                                        choosingFields = true
                                    } catch (e: Exception) {
                                        error = e.message
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                            enabled = !locked,
                        ) { Text(stringResource(if (busy) R.string.call_export_preparing_export else R.string.call_export_contact)) }
                        // Opens the contact for editing in another app; the dialog closes only if
                        // the activity started, and otherwise the error text points the user to
                        // Android contacts.
                        TextButton(
                            onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_EDIT, contact.uri)) }
                                    .onSuccess { onClose() }
                                    .onFailure { error = context.getString(R.string.call_details_open_android_contacts) }
                            },
                            enabled = !locked,
                        ) { Text(stringResource(R.string.call_details_edit_contact)) }
                        TextButton(onClick = { reloadKey++ }, enabled = !locked) { Text(stringResource(R.string.action_refresh)) }
                    }
                }
                // Appears only when no actions are loaded, no load is running and no review is
                // shown, which in practice means after a failed load; it is not disabled by
                // locked.
                if (actions == null && !loading && exportReview == null) TextButton(onClick = { reloadKey++ }) { Text(stringResource(R.string.action_retry)) }
                // Shown under whichever stage is active; each new action or reload clears it
                // first.
                error?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

/**
 * Shows the name, thumbnail, counts and then each value of the card under review; addresses and
 * organizations show only their label.
 */
@Composable private fun ContactExportPreview(card: ContactCard) {
    Text(card.name, style = MaterialTheme.typography.titleMedium)
    ContactSnapshotPhoto(card.photoPng)
    Text(stringResource(R.string.call_export_preview_counts, card.numbers.size, card.emails.size, card.addresses.size, card.organizations.size), style = MaterialTheme.typography.bodySmall)
    card.numbers.forEach { Text(stringResource(R.string.call_export_preview_phone, it)) }
    card.emails.forEach { Text(stringResource(R.string.call_export_preview_email, it)) }
    card.addresses.forEach { Text(stringResource(R.string.call_export_preview_address, it.label)) }
    card.organizations.forEach { Text(stringResource(R.string.call_export_preview_organization, it.label)) }
}

/**
 * produceState is keyed on bytes, so new bytes restart the decode on the IO dispatcher. Null
 * bytes, or data BitmapFactory cannot decode, leave the image null, and nothing is drawn until a
 * decode succeeds.
 */
@Composable private fun ContactSnapshotPhoto(bytes: ByteArray?) {
    val image by produceState<ImageBitmap?>(null, bytes) {
        value = withContext(Dispatchers.IO) {
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
    }
    image?.let {
        Image(it, stringResource(R.string.call_export_thumbnail), Modifier.size(64.dp))
    }
}
