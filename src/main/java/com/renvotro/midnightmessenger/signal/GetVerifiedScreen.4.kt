package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.passport.PassportFactRows
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.ui.AppType
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The "you're verified" panel shown once a record exists: the verified header, an optional
 * note (with a publish-again button unless it is the "adding to your profile" note), the
 * proven facts as [com.renvotro.midnightmessenger.passport.PassportFactRows], the private-proof
 * row and a remove button.
 */
@Composable
private fun VerifiedPanel(
    record: VerificationRecord,
    note: String?,
    busy: Boolean,
    onRetryPublish: () -> Unit,
    onRemove: () -> Unit,
) {
    // The context is captured here because the publish coroutine runs outside composition and
    // cannot read LocalContext.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative because the text beside it says the same.
            Icon(
                Icons.Default.Verified,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    stringResource(R.string.prof_verified_adult),
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // A verifiedAt of 0 or less hides the date line. The value goes to Date as epoch
                // milliseconds and is formatted in the default locale.
                if (record.verifiedAt > 0L) {
                    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(record.verifiedAt))
                    Text(
                        stringResource(R.string.prof_since, date),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
    }

    // The note is compared by exact text against the current localized string. Only a note built
    // from this same resource in the same locale hides the retry button.
    val addingBadge = stringResource(R.string.prof_verify_adding_badge)
    note?.let {
        Text(it, fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The "adding to your profile" note has nothing to retry; other notes offer to publish again.
        if (it != addingBadge) {
            TextButton(onClick = onRetryPublish, enabled = !busy) {
                Text(stringResource(R.string.prof_verify_publish_again))
            }
        }
    }

    // The proven facts, shown as they stand; publishing is disabled while busy.
    val provenFacts = record.provenFacts
    // This starts at 0 and survives recomposition. Only its changes matter, as the key below.
    var lastPublished by remember { mutableStateOf(0) }
    // Keyed on the publish counter so each field's audience is looked up again after a publish.
    val publishCount = lastPublished
    PassportFactRows(
        facts = provenFacts,
        audienceOf = remember(publishCount) { { field: String -> SignalMessaging.factAudience(field) } },
        onPublishFact = { field: String, audience: Audience ->
            scope.launch {
                // This coroutine belongs to the composition's scope, so leaving the screen cancels
                // a publish still in flight and the counter is never bumped.
                PassportPublishing.publishNow(context, field, audience, publishTimeLabels(context))
                // This runs only after publishNow returns. If it throws, the audiences are not
                // looked up again.
                lastPublished++
            }
        },
        offerPublish = !busy,
    )

    PrivateProofRow()

    // Like retry and publish, remove is disabled while busy.
    OutlinedButton(onClick = onRemove, enabled = !busy) {
        Text(stringResource(R.string.get_verified_remove))
    }
}
