package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.location.hasMapLocationPermission
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import com.renvotro.midnightmessenger.signalpilot.ProfileField
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.PermissionKind
import com.renvotro.midnightmessenger.ui.rememberPermissionsAsk

@Composable
fun ApproximateAreaEditor(circle: AreaCircle?, onArea: (AreaCircle?) -> Unit) {
    val context = LocalContext.current
    // Handed to captureArea; Compose cancels this scope when the editor leaves composition.
    val scope = rememberCoroutineScope()
    // Whether the consent prompt is open.
    val showDialog = remember { mutableStateOf(false) }
    val requesting = remember { mutableStateOf(false) }
    // Null hides the status line below; each new outcome overwrites the previous text.
    val message = remember { mutableStateOf<String?>(null) }
    // The callback's argument is ignored: capture runs only if hasMapLocationPermission is true
    // when the callback fires, otherwise a denial note is shown.
    val ask = rememberPermissionsAsk(PermissionKind.LOCATION) { _ ->
        if (hasMapLocationPermission(context)) {
            captureArea(scope, requesting, message, context, onArea)
        } else {
            message.value = context.getString(R.string.prof_area_permission_denied)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.prof_area_title),
                fontSize = AppType.bodyMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            AudienceChip(ProfileField.AREA)
        }
        circle?.let { AreaCircleView(it, null) }
        Text(
            stringResource(R.string.prof_area_editor_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { showDialog.value = true },
                enabled = !requesting.value,
            ) {
                // While a capture is pending the label reads "update" next to a small spinner,
                // whether or not an area exists yet.
                if (requesting.value) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.prof_area_update))
                } else if (circle != null) {
                    Text(stringResource(R.string.prof_area_update))
                } else {
                    Text(stringResource(R.string.prof_area_capture))
                }
            }
            if (circle != null) {
                // Only offered when an area exists; clearing sends null to onArea and leaves a
                // confirmation in message.
                TextButton(onClick = {
                    onArea(null)
                    message.value = context.getString(R.string.prof_area_removed)
                }) { Text(stringResource(R.string.prof_area_remove)) }
            }
        }
        message.value?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
        }
    }

    // Consent prompt before capturing the area.
    if (showDialog.value) {
        AppAlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    if (hasMapLocationPermission(context)) {
                        // With the permission already held the system request is skipped;
                        // otherwise capture starts from the ask callback above once it reports
                        // back.
                        captureArea(scope, requesting, message, context, onArea)
                    } else {
                        ask.launch()
                    }
                }) { Text(stringResource(R.string.reveal_consent_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false }) {
                    Text(stringResource(R.string.rc_cancel))
                }
            },
            title = { Text(stringResource(R.string.reveal_consent_title)) },
            text = { Text(stringResource(R.string.reveal_consent_body)) },
        )
    }
}
