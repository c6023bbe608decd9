/*
 * Lets the user choose an SMS recipient by typing a number, picking a system contact or tapping a
 * suggestion, and then opens a conversation for it. NewMessageDialog owns the state (number,
 * picked contact name, busy flag, error) and passes it into RecipientComposerLayout, which only
 * draws it and reports edits and clicks through callbacks. Opening a conversation and reading a
 * picked contact both run as coroutines. While either runs, a shared opening flag is set, which
 * disables input, blocks closing and shows progress. The layout switches to a scrolling column
 * when the window is short or the font is large.
 */
package com.renvotro.midnightmessenger.ui

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.NewSmsConversation
import com.renvotro.midnightmessenger.carrier.SmsRecipient
import com.renvotro.midnightmessenger.model.Conversation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NewMessageDialog(
    carrierReady: Boolean,
    onSetup: () -> Unit,
    onOpen: (Conversation) -> Unit,
    onClose: () -> Unit,
    initialNumber: String = "",
    suppliedDraft: Boolean = false,
    forwardedText: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on initialNumber, so a new initial number from the caller replaces whatever was typed.
    var number by remember(initialNumber) { mutableStateOf(initialNumber) }
    // Set only from a picker result and cleared on every manual edit, so it always belongs to the
    // number currently shown.
    var displayName by remember { mutableStateOf<String?>(null) }
    var opening by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A call is dropped without any message while another open is running, before carrier setup,
    // or when the number does not normalize. The raw recipient string is passed on, not its
    // normalized form.
    fun openConversation(recipient: String, name: String?) {
        if (opening || !carrierReady || SmsRecipient.normalize(recipient) == null) return
        opening = true
        error = null
        scope.launch {
            try {
                // onOpen runs only after open returns, so a failure never reaches the caller, only
                // the error text.
                onOpen(NewSmsConversation.open(context, recipient, name))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                error = context.getString(R.string.chat_new_open_failed)
            } finally {
                // Runs on success, failure and cancellation, so the dialog never stays locked in
                // its busy state.
                opening = false
            }
        }
    }

    // System contact picker; the chosen row is read off the main thread.
    val pickContact = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        // A cancelled picker or an empty result leaves the current number and error unchanged.
        if (result.resultCode != Activity.RESULT_OK || uri == null) return@rememberLauncherForActivityResult
        // Set before the launch so the field and buttons are disabled at once, not after the
        // coroutine starts.
        opening = true
        scope.launch {
            try {
                val selected = withContext(Dispatchers.IO) {
                    // Only a content URI from the picker is read.
                    check(uri.scheme == ContentResolver.SCHEME_CONTENT)
                    // A null cursor and an empty cursor both give a null selection, which shows
                    // the no-number message.
                    context.contentResolver.query(
                        uri,
                        arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (!cursor.moveToFirst()) return@use null
                        // Indexes 0 and 1 follow the projection order, number then name. A null
                        // number becomes an empty string, while the name may stay null.
                        cursor.getString(0).orEmpty() to cursor.getString(1)
                    }
                }
                if (selected == null) {
                    error =
                        context.getString(R.string.chat_new_contact_no_number)
                } else {
                    // The picked number only fills the field. The user still has to press the
                    // message button to open the conversation.
                    number = selected.first
                    displayName = selected.second
                    error = null
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Any read failure is reported with one generic message.
                error = context.getString(R.string.chat_new_number_read_failed)
            } finally {
                opening = false
            }
        }
    }

    // The title switches to the forward variant whenever forwardedText is present, even if it is
    // empty. Closing is ignored while an open or contact read is running.
    MessageCollectionFrame(
        title = stringResource(
            if (forwardedText == null) R.string.chat_new_title
            else R.string.chat_new_forward_title
        ),
        onClose = { if (!opening) onClose() },
    ) {
        RecipientComposerLayout(
            number = number,
            name = displayName,
            busy = opening,
            error = error,
            carrierReady = carrierReady,
            forwardedText = forwardedText,
            suppliedDraft = suppliedDraft,
            onNumber = {
                number = it.take(64) // bounded input
                displayName = null
                error = null
            },
            onSetup = onSetup,
            onBrowse = {
                try {
                    // Launching throws when no app handles the pick intent, and the catch below
                    // turns that into the no-picker message.
                    pickContact.launch(
                        Intent(Intent.ACTION_PICK)
                            .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE),
                    )
                } catch (_: Exception) {
                    error = context.getString(R.string.chat_new_no_picker)
                }
            },
            onMessage = { openConversation(number, displayName) },
            suggestions = { modifier ->
                NumberContactSuggestions(
                    query = number,
                    modifier = modifier,
                    enabled = carrierReady && !opening,
                ) { suggestion -> openConversation(suggestion.number, suggestion.contact.name) }
            },
        )
    }
}

/**
 * Holds no state of its own. Every value comes from its parameters, and every action goes back
 * through a callback.
 */
@Composable
fun RecipientComposerLayout(
    number: String,
    name: String?,
    busy: Boolean,
    error: String?,
    carrierReady: Boolean,
    forwardedText: String? = null,
    suppliedDraft: Boolean = false,
    onNumber: (String) -> Unit,
    onSetup: () -> Unit,
    onBrowse: () -> Unit,
    onMessage: () -> Unit,
    suggestions: @Composable (Modifier) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Scroll when the space is short or the font scale is large.
        val compact =
            maxHeight < 360.dp || (LocalDensity.current.fontScale >= 1.5f && maxHeight < 520.dp)
        val scroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize()
                .then(if (compact) Modifier.verticalScroll(scroll) else Modifier)
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Before carrier setup, a setup shortcut appears and both send paths stay disabled.
            if (!carrierReady) {
                TextButton(onClick = onSetup) { Text(stringResource(R.string.chat_setup_carrier)) }
            }
            OutlinedTextField(
                value = number,
                onValueChange = onNumber,
                label = { Text(stringResource(R.string.chat_new_number_label)) },
                placeholder = { Text(stringResource(R.string.chat_new_number_placeholder)) },
                // The picker stays available even before carrier setup.
                trailingIcon = {
                    IconButton(onClick = onBrowse, enabled = !busy) {
                        Text(stringResource(R.string.chat_new_browse))
                    }
                },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { if (carrierReady && !busy && SmsRecipient.normalize(number) != null) onMessage() }),
                modifier = Modifier.fillMaxWidth(),
            )

            // Contact name shown only after a picker selection.
            name?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            // The international-format hint shows only while the field is empty or whitespace.
            if (number.isBlank()) {
                Text(
                    stringResource(R.string.chat_new_international_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Normally the suggestions take the space left over in the column. A scrolling column
            // has no bounded space to share out, so in compact mode the list is capped at 180dp
            // instead.
            suggestions(if (compact) Modifier.heightIn(max = 180.dp) else Modifier.weight(1f))
            // A forwarded-text preview, cut to two lines, takes precedence, and the supplied-draft
            // note shows only when nothing is being forwarded.
            if (forwardedText != null) {
                Text(
                    stringResource(R.string.chat_new_forward_note),
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = forwardedText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else if (suppliedDraft) {
                Text(
                    stringResource(R.string.chat_new_review_supplied),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The same three conditions that guard openConversation, checked here so the button
            // state matches what a click would do.
            val sendReady = carrierReady && !busy && SmsRecipient.normalize(number) != null
            // While busy, the label switches to the opening text as well as the button being
            // disabled.
            MidnightButton(onMessage, Modifier.fillMaxWidth(), sendReady) {
                Text(
                    stringResource(
                        if (busy) R.string.chat_new_opening else R.string.action_message
                    ),
                )
            }
            Text(
                stringResource(R.string.chat_new_carrier_label),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
