/*
 * Shows a full-width dialog that stacks a back-arrow header with the title above whatever content
 * the caller supplies. Three ways out lead to the same onClose callback: the dialog's dismiss
 * request, the system back gesture and the arrow. The window follows the app's secure policy, and
 * ProtectDialogWindow is called inside the dialog's own content. The column pads itself above the
 * soft keyboard, and the caller's content is laid out below the header.
 */
package com.renvotro.midnightmessenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R

/**
 * A full-screen window over the app for one collection or flow (media, a new message, the lock
 * settings): a back arrow and [title] above [content]. It follows the app's secure-window policy.
 */
@Composable
fun MessageCollectionFrame(
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's narrower dialog width, and the secure policy comes from appSecurePolicy().
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, securePolicy = appSecurePolicy()),
    ) {
        // This is called inside the Dialog content, so it runs in the dialog's own composition and
        // not the host screen's.
        ProtectDialogWindow()
        // System back inside the dialog also ends in onClose, so callers handle closing in one
        // place.
        BackHandler(onBack = onClose)
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // imePadding shrinks the column when the soft keyboard opens, so fields in the content
            // stay above it.
            Column(Modifier.fillMaxSize().imePadding()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                    Text(title, style = MaterialTheme.typography.titleLarge)
                }
                // The content runs in ColumnScope, so it can use weight to fill the height left
                // under the header.
                content()
            }
        }
    }
}
