package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CommunityProfileCard(onOpenVerification: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the application context so the store is rebuilt only when that context changes, and
    // no Activity context is held.
    val store = remember(context.applicationContext) {
        CommunityProfileStore(context.applicationContext)
    }
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<CommunityProfile?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    var reloadCount by remember { mutableIntStateOf(0) }
    var editorOpen by remember { mutableStateOf(false) }
    var verificationOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var previewOpen by remember { mutableStateOf(false) }
    var editLocked by remember { mutableStateOf(false) }
    var canSave by remember { mutableStateOf(false) }

    // Reruns whenever reloadCount changes, which is how the retry button triggers a fresh read.
    LaunchedEffect(store, reloadCount) {
        // Cleared before each attempt so the retry button disappears while the new read is in
        // progress.
        loadFailed = false
        try {
            profile = store.read()
        } catch (cause: CancellationException) {
            // Rethrown so that leaving the composition or restarting the effect stops the read
            // instead of showing it as a load failure.
            throw cause
        } catch (_: Exception) {
            // profile is left untouched here, so an earlier successful value survives a failed
            // reload.
            loadFailed = true
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Badge,
                    contentDescription = stringResource(R.string.community_profile_content_description),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = stringResource(R.string.community_profile_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = when {
                    // A loaded profile takes precedence over loadFailed, so a failed reload still
                    // shows the last good name.
                    profile != null -> profile!!.boundedDisplayName
                    loadFailed -> stringResource(R.string.community_profile_unavailable)
                    else -> stringResource(R.string.community_profile_empty)
                },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Retry is offered only when nothing is loaded, since a stale profile is still usable.
            if (loadFailed && profile == null) {
                TextButton(
                    onClick = { reloadCount++ },
                    modifier = Modifier.align(Alignment.Start),
                ) {
                    Text(text = stringResource(R.string.community_profile_retry))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { editorOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_profile_edit))
                }
                OutlinedButton(
                    onClick = { previewOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_profile_preview))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = onOpenVerification,
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_verify_safety_number))
                }
                OutlinedButton(
                    onClick = { verificationOpen = true },
                    enabled = profile != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = stringResource(R.string.community_edit_verification))
                }
            }
        }
    }

    // The preview needs both a loaded profile and the open flag; clearing either removes it.
    profile?.takeIf { previewOpen }?.let { currentProfile ->
        CommunityProfilePreview(
            profile = currentProfile,
            onDismiss = { previewOpen = false },
        )
    }

    // One editor serves both edit and verification modes, and verificationOpen selects the mode.
    if (profile != null && (editorOpen || verificationOpen)) {
        CommunityProfileEditor(
            profile = profile!!,
            verificationOpen = verificationOpen,
            editLocked = editLocked,
            canSave = canSave,
            onDismiss = {
                if (!editLocked) {
                    // Dismissal is ignored while a save is running, so the editor cannot close
                    // under an in-flight write.
                    editorOpen = false
                    verificationOpen = false
                }
            },
            onSave = { value ->
                if (editLocked) return@CommunityProfileEditor
                editLocked = true
                scope.launch {
                    // editLocked was set before launching, so a second save tap is dropped until
                    // this attempt finishes.
                    try {
                        val persistedProfile = store.save(value)
                        // A null result means nothing was persisted, so the editor stays open and
                        // saving is re-enabled.
                        if (persistedProfile != null) {
                            profile = persistedProfile
                            editorOpen = false
                            verificationOpen = false
                        } else {
                            canSave = true
                        }
                    } catch (cause: CancellationException) {
                        // Rethrown so cancellation, for example when the card leaves the
                        // composition, ends the save silently.
                        throw cause
                    } catch (_: Exception) {
                        canSave = true
                    } finally {
                        // Runs on every path, including cancellation, so the editor never stays
                        // locked.
                        editLocked = false
                    }
                }
            },
        )
    }
}
