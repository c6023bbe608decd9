package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateChoice
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/** Patch the stored choice for a chat. */
private fun translateSheetSet(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context,
    handle: ChatTranslateHandle, edit: (ChatTranslateChoice) -> ChatTranslateChoice) {
    // The write runs later in scope and stops if scope is cancelled. The caller gets no result
    // back.
    scope.launch { ChatTranslateStore.set(context, handle.chatId, edit) }
}

/** Launch the sheet's submit work for the given value in [scope]. */
private fun translateSheetSubmit(scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context,
    value: String) {
    scope.launch { translateSheetAction(context, value) }
}

@Composable
private fun SwitchLine(
    title: String,
    detail: String?,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // The whole row toggles by sending !checked to onToggle, the same callback the switch uses.
    // The caller must update checked, or neither tap changes what is shown.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClickLabel = title, onClick = { onToggle(!checked) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text all remaining width, which keeps the switch at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (detail != null)
                Text(detail, fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}
