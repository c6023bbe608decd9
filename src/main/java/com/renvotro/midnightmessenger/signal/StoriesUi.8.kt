package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/** The status line of an update post, with retry, add-another, view and dismiss actions, an optional progress bar and a note. */
@Composable
fun PostingLine(onAddAnother: () -> Unit, onViewMine: (() -> Unit)?) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A finished status without a retry is dismissed after 12 seconds; a failed one stays until it's
    // retried or dismissed.
    val st = UpdatePoster.status ?: return
    if (!st.posting && st.retryId == null) {
        val id = st.dismissId
        // Keyed on the dismiss id, so a new status restarts the 12-second count while recomposing
        // with the same id keeps the running timer; leaving composition cancels it. A null id
        // still waits but dismisses nothing.
        androidx.compose.runtime.LaunchedEffect(id) {
            kotlinx.coroutines.delay(12_000)
            if (id != null) UpdatePoster.dismiss(id)
        }
    }
    val scheme = MaterialTheme.colorScheme
    // The first padding is the outer margin around the rounded tinted box; the second is the inner
    // spacing, so the order of these modifiers matters.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(scheme.surfaceVariant.copy(alpha = 0.6f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The check mark uses the same settled-without-failure test as the auto-dismiss above.
            val check = if (!st.posting && st.retryId == null) "✓ " else ""
            // Text from UpdatePoster.statusText takes precedence over the status's own text. The
            // weight lets it fill the remaining width, so the buttons keep their size and long
            // text is cut at two lines.
            Text(check + (UpdatePoster.statusText(context) ?: st.text), modifier = Modifier.weight(1f),
                color = if (st.retryId != null) scheme.error else scheme.onSurface,
                fontSize = AppType.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Retry appears only when the status has a retry id, and that id is passed back to
            // UpdatePoster.
            st.retryId?.let { retryId ->
                TextButton(onClick = { UpdatePoster.retry(context, retryId) }) { Text("Retry", fontSize = AppType.labelMedium) }
            }
            if (st.addAnother) {
                TextButton(onClick = onAddAnother) { Text(stringResource(R.string.updates_add_another_cd), fontSize = AppType.labelMedium) }
            }
            // Viewing one's own update is offered only after a successful post and when the caller
            // supplies a handler.
            if (!st.posting && onViewMine != null && st.retryId == null) {
                TextButton(onClick = onViewMine) { Text(stringResource(R.string.updates_my_update), fontSize = AppType.labelMedium) }
            }
            st.dismissId?.let { id ->
                IconButton(onClick = { UpdatePoster.dismiss(id) }) {
                    Icon(Icons.Default.Close, stringResource(R.string.upd_cancel_zip_cd), Modifier.size(18.dp))
                }
            }
        }
        // A determinate bar while posting; skipped when there is no progress or the status has settled.
        st.progress?.takeIf { st.posting }?.let { p ->
            androidx.compose.material3.LinearProgressIndicator(
                progress = { p.coerceIn(0.05f, 1f) },
                modifier = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)),
                drawStopIndicator = {},
            )
        }
        // An optional sub-line under the status.
        st.note?.let { note -> Text(note, color = scheme.onSurfaceVariant, fontSize = AppType.labelMedium) }
    }
}
