package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun InterestSection(
    peerAccountId: String,
    revision: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Audience and interest are cached across recompositions and re-read only when revision or the
    // peer changes, so a caller bumps revision after changing them.
    val audience = remember(revision, peerAccountId) {
        SignalMessaging.audienceOf(peerAccountId)
    }
    val interested = remember(peerAccountId, revision) {
        SignalMessaging.isInterestedIn(peerAccountId)
    }
    // Declared before the early return so working, feedback and the dialog flag are kept while the
    // section is hidden.
    val working = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    val confirmE2eRung = remember { mutableStateOf(false) }
    // No interest affordance for blocked peers or for your own account.
    if (SignalMessaging.isBlocked(peerAccountId) ||
        peerAccountId == SignalMessaging.myAccountId()
    ) {
        return
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        interestSectionContent(
            audience, interested, scope, context,
            peerAccountId, working, confirmE2eRung, feedback,
        )
    }
    // The dialog shows only while this flag is true. Dismissing or cancelling clears it, and
    // confirming hands the flag to onInterestConfirm.
    if (confirmE2eRung.value) {
        AppAlertDialog(
            onDismissRequest = { confirmE2eRung.value = false },
            confirmButton = {
                TextButton(onClick = {
                    onInterestConfirm(
                        scope, confirmE2eRung, working, context, peerAccountId, feedback,
                    )
                }) { Text(stringResource(R.string.interest_e2e_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmE2eRung.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.interest_e2e_title)) },
            text = { Text(stringResource(R.string.interest_e2e_body)) },
        )
    }
}
