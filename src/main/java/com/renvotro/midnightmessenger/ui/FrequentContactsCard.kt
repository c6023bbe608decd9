/*
 * Shows a card of people the user texts often, reloaded each time the screen is resumed. A
 * lifecycle-bound coroutine checks READ_SMS, reads the list on the IO dispatcher, sets a status
 * line, then waits until the lifecycle falls below RESUMED, when the list is emptied. The
 * remembered people and status values are written by that loader and read by the layout below it.
 * Tapping a tile passes the person's number to onSelect, its Message button passes it to
 * onMessage, and the header button calls onContacts.
 */
package com.renvotro.midnightmessenger.ui

import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.contacts.AndroidFrequentContacts
import com.renvotro.midnightmessenger.contacts.ContactThumbnails
import com.renvotro.midnightmessenger.contacts.FrequentPerson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Composable
fun FrequentContactsCard(
    onSelect: (String) -> Unit,
    onMessage: (String) -> Unit,
    onContacts: () -> Unit,
) {
    // The application context is captured rather than the activity's, since the loader keeps hold
    // of it for the whole resumed period.
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var people by remember { mutableStateOf(emptyList<FrequentPerson>()) }
    var status by remember { mutableStateOf("Loading recent contacts…") }

    LaunchedEffect(lifecycle) {
        // The block starts each time the state reaches RESUMED and is cancelled when it drops
        // below, so every return to the screen rechecks the permission and reloads the list, for
        // example after SMS access is granted in settings.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ContactThumbnails.clear()
            try {
                val hasSmsReadAccess = context.checkSelfPermission(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                if (!hasSmsReadAccess) {
                    people = emptyList()
                    status = "Frequent contacts appear after SMS access is enabled."
                } else {
                    try {
                        // The read runs off the main thread, and the result is assigned back on
                        // the effect's own dispatcher.
                        people = withContext(Dispatchers.IO) {
                            AndroidFrequentContacts.read(context)
                        }
                        status = if (people.isEmpty()) {
                            "People you text will appear here."
                        } else {
                            "Based on recent texts"
                        }
                    } catch (failure: CancellationException) {
                        // Cancellation is rethrown so that leaving RESUMED during a read ends the
                        // block instead of showing the load-failure message.
                        throw failure
                    } catch (failure: Exception) {
                        people = emptyList()
                        status = "Recent contacts couldn't load. Your contacts are still available below."
                    }
                }
                // Suspends until the lifecycle leaves RESUMED; if the block returned here, the
                // finally would run at once and empty the list just after loading it.
                awaitCancellation()
            } finally {
                // Only people is reset on leaving RESUMED, while status keeps its last text until
                // the next load sets it again.
                people = emptyList()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Frequent contacts", style = MaterialTheme.typography.titleMedium)
            TextButton(onContacts) { Text("All contacts") }
        }
        Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tiles are keyed by number, and LazyRow keys must be unique, so each number may
            // appear only once in the list.
            items(people, key = { it.number }) { person ->
                Column(Modifier.width(104.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable { onSelect(person.number) }
                            .padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Without a matched contact, the avatar is drawn from a "carrier:" key
                        // plus the number at 48dp.
                        if (person.contact != null) ContactPhoto(person.contact)
                        else MidnightAvatarArt("carrier:${person.number}", null, 48.dp)
                        Spacer(Modifier.height(6.dp))
                        // Falls back to the raw number when there is no contact name.
                        Text(
                            person.contact?.name ?: person.number,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This button sits outside the clickable tile, so a tap on it calls onMessage
                    // and not onSelect.
                    TextButton(
                        onClick = { onMessage(person.number) },
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) { Text("Message") }
                }
            }
        }
    }
}
