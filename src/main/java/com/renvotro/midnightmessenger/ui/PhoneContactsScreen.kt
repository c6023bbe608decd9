/*
 * Shows the device's contacts in a searchable list, with a permission prompt when contacts can't
 * be read and a menu for refreshing or importing a vCard file. A LaunchedEffect keyed on the
 * search text and an access counter rechecks READ_CONTACTS each time the screen reaches RESUMED,
 * then loads a page of contacts on the IO dispatcher. The list is drawn only when the loaded page
 * belongs to the current query, so results for an older query are hidden while typing. Choosing a
 * row opens contact actions whose callbacks clear the selection and then either start a message or
 * bump the counter to reload. Every external activity launch goes through openIntent, which
 * reports failures in the status line.
 */
package com.renvotro.midnightmessenger.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.ContactEditor
import com.renvotro.midnightmessenger.contacts.PhoneContact
import com.renvotro.midnightmessenger.contacts.PhoneContactPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onBack is wired to both the toolbar back button and the system back gesture, and onMessage gets
 * the string from ContactActions' first callback only after the selection has been cleared.
 */
@Composable
fun PhoneContactsScreen(
    onMessage: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Kept as a State object so the same counter can be handed to each row as well as read here;
    // any increment restarts the load effect below.
    val accessGenerationState = remember { mutableIntStateOf(0) }
    var accessGeneration by accessGenerationState
    // Starts false and is set only inside the load effect, so nothing here decides access until
    // the first check has run.
    var permissionGranted by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Records which query produced result, so the list can be hidden whenever it differs from the
    // live search text.
    var loadedSearch by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<PhoneContactPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var status by remember { mutableStateOf<String?>(null) }
    // Held as a State object so rows can set the selection directly.
    val selectedState = remember { mutableStateOf<PhoneContact?>(null) }
    var selected by selectedState
    var menuExpanded by remember { mutableStateOf(false) }
    val requestPermission = rememberPermissionAsk(PermissionKind.CONTACTS) { accessGeneration++ }
    // The uri is null when the picker is dismissed, and then nothing changes.
    val pickContacts = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Only content URIs are forwarded, because the read grant below only applies to
            // content URIs.
            if (uri.scheme != "content") {
                status = context.getString(R.string.call_phone_contacts_choose_file)
            } else {
                val editor = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "text/x-vcard")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                openIntent(context, editor) { status = it }
                // openIntent sets status to null on success or to the no-app message on failure,
                // so a null here means the viewer started and is replaced by the confirmation
                // text.
                if (status == null) status = context.getString(R.string.call_phone_contacts_import_opened)
            }
        }
    }

    // Reloads whenever the screen resumes, the query changes or access is checked again.
    LaunchedEffect(search, accessGeneration, lifecycle) {
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below. Coming back from Settings or the contact editor therefore rechecks permission and
        // reloads.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Captured once so the loaded page and loadedSearch always name the same text.
            val query = search
            permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
            // Without access, the old page and any open action sheet are dropped so no contacts
            // stay visible after permission is revoked. Setting loading to false lets the prompt
            // appear.
            if (!permissionGranted) {
                result = null
                selected = null
                loading = false
                return@repeatOnLifecycle
            }
            loading = true
            // If the effect is cancelled during this load, for example by a new keystroke, the
            // lines after it don't run and loadedSearch keeps the previous query.
            result = withContext(Dispatchers.IO) { loadPhoneContacts(context, query) }
            loadedSearch = query
            loading = false
        }
    }
    BackHandler(onBack = onBack)

    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(
                stringResource(R.string.call_contacts),
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
            )
            // ContactEditor.create() may return null, and in that case the tap does nothing.
            IconButton(onClick = {
                val intent = ContactEditor.create()
                if (intent != null) openIntent(context, intent) { status = it }
            }) { AddContactIcon() }
            Box {
                IconButton(onClick = { menuExpanded = true }) { MoreIcon() }
                DropdownMenu(
                    menuExpanded,
                    { menuExpanded = false },
                    properties = PopupProperties(focusable = true, securePolicy = appSecurePolicy(true)),
                ) {
                    DropdownMenuItem(
                        text = { RefreshLabel() },
                        onClick = { menuExpanded = false; accessGeneration++ },
                    )
                    DropdownMenuItem(
                        text = { ImportFileLabel() },
                        onClick = { menuExpanded = false; runCatching {
                            pickContacts.launch(arrayOf("text/x-vcard", "text/vcard", "text/directory"))
                        }.onFailure { status = context.getString(R.string.call_phone_contacts_no_picker) }
                    },
                    )
                }
            }
        }
        // loading starts true, so the search field shows rather than the prompt until the first
        // permission check finishes.
        if (!permissionGranted && !loading) {
            Text(
                stringResource(R.string.call_phone_contacts_allow_note),
                Modifier.padding(20.dp),
            )
            TextButton(onClick = { requestPermission.launch(Manifest.permission.READ_CONTACTS) }) {
                AllowLabel()
            }
            TextButton(onClick = {
                openIntent(
                    context,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                ) { status = it }
            }) { OpenSettingsLabel() }
        } else {
            OutlinedTextField(
                search,
                { search = it.take(100) },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                enabled = true,
                readOnly = false,
                placeholder = { QueryPlaceholder() },
                leadingIcon = { QueryLeadingIcon() },
                trailingIcon = {
                    if (search.isNotEmpty()) {
                        IconButton(onClick = { search = "" }) { ClearIcon() }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = dismissKeyboardActions(),
                singleLine = true,
                shape = midnightShape(28.dp),
            )
        }
        status?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall) }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(20.dp))
        val loadedResult = result
        // For example, with "a" loaded and the user now typing "an", loadedSearch differs from
        // search and the list stays hidden until the "an" page arrives.
        if (loadedResult != null && loadedSearch == search && permissionGranted) {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Both notices are placed as items ahead of the entries, so they scroll with the
                // list.
                if (loadedResult.entries.isEmpty()) item { NoContactsNotice() }
                if (loadedResult.limited) item { LimitedNotice() }
                // Rows are keyed by lookup so they keep their state across reloads. LazyColumn
                // rejects duplicate keys, so lookup must be unique within a page.
                items(loadedResult.entries.size, key = { loadedResult.entries[it].lookup }, contentType = { "phone-contact" }) { index ->
                    PhoneContactsItem(loadedResult.entries, selectedState, accessGenerationState, index)
                }
            }
        }
    }
    // Wrapping in key(contact.lookup) makes a newly chosen contact get a fresh ContactActions
    // instead of reusing the previous one's remembered state.
    selected?.let { contact ->
        key(contact.lookup) {
            ContactActions(
                contact,
                { selected = null; onMessage(it) },
                { selected = null; accessGeneration++ },
            )
        }
    }
}

/**
 * produceState restarts when id, lookup or refresh changes, so callers can force a re-read of the
 * photo by incrementing refresh. It starts at null, so the generated avatar shows until a photo is
 * read and stays if none is found.
 */
@Composable
internal fun ContactPhoto(contact: PhoneContact, refresh: Int = 0) {
    // The background read uses the application context rather than the activity's.
    val context = LocalContext.current.applicationContext
    val photo by produceState<ImageBitmap?>(null, contact.id, contact.lookup, refresh) {
        value = withContext(Dispatchers.IO) { readContactPhoto(context, contact) }
    }
    Surface(
        modifier = Modifier.size(48.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        val loaded = photo
        if (loaded != null) {
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The seed is prefixed with "contact:" and uses lookup, so one contact gets the same
            // fallback art on every draw.
            MidnightAvatarArt("contact:${contact.lookup}", contact.name, 48.dp)
        }
    }
}

/**
 * Any exception from startActivity, such as no matching app, becomes the no-app message, and a
 * successful start clears the status by passing null.
 */
private fun openIntent(context: Context, intent: Intent, update: (String?) -> Unit) {
    runCatching { context.startActivity(intent) }
        .onSuccess { update(null) }
        .onFailure { update(context.getString(R.string.call_phone_contacts_no_app)) }
}

// The screen's fixed icons and labels, each drawn by its shared lambda.
@Composable private fun BackIcon() = ComposableSingletonsPhoneContactsScreenKt.lambda_1()
@Composable private fun AddContactIcon() = ComposableSingletonsPhoneContactsScreenKt.lambda_2()
@Composable private fun MoreIcon() = ComposableSingletonsPhoneContactsScreenKt.lambda_3()
@Composable private fun RefreshLabel() = ComposableSingletonsPhoneContactsScreenKt.lambda_4()
@Composable private fun ImportFileLabel() = ComposableSingletonsPhoneContactsScreenKt.lambda_5()
/**
 * Declared on RowScope so it can only be called inside a row-scoped slot such as TextButton's
 * content, and it passes that scope on to its lambda.
 */
@Composable private fun RowScope.AllowLabel() = ComposableSingletonsPhoneContactsScreenKt.lambda_6(this)
@Composable private fun RowScope.OpenSettingsLabel() = ComposableSingletonsPhoneContactsScreenKt.lambda_7(this)
@Composable private fun QueryPlaceholder() = ComposableSingletonsPhoneContactsScreenKt.lambda_8()
@Composable private fun QueryLeadingIcon() = ComposableSingletonsPhoneContactsScreenKt.lambda_9()
@Composable private fun ClearIcon() = ComposableSingletonsPhoneContactsScreenKt.lambda_10()
/**
 * Declared on LazyItemScope so it can only be used inside a LazyColumn item block, which receives
 * this scope.
 */
@Composable private fun LazyItemScope.NoContactsNotice() = ComposableSingletonsPhoneContactsScreenKt.lambda_11(this)
@Composable private fun LazyItemScope.LimitedNotice() = ComposableSingletonsPhoneContactsScreenKt.lambda_12(this)
