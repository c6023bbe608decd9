package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import com.renvotro.midnightmessenger.wallet.VerifiedCore

/** Read-only, local check of what your private credential proves. Nothing is deployed,
 *  signed, or changed — it is derived from VerifiedCore and this phone's test wallet. It
 *  always renders: a missing deployment shows a "not on this network" message instead of
 *  a blank. */
@Composable
private fun PrivateProofRow() {
    val context = LocalContext.current
    // Informational only — never blanks the surface when there is no deployment.
    val deployed = remember { VerifiedCore.deployment(context) != null }
    // Computed once per composition with no keys, so a credential added while the row is shown
    // appears only after it re-enters composition. A throwing wallet store counts as no
    // credential, and the store is never opened without a deployment.
    val proofReady = remember {
        if (deployed) runCatching { MidnightTestWalletStore(context).hasCredential() }.getOrDefault(false)
        else false
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.prof_vc_title), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(
                when {
                    // Checked first so a missing deployment always shows the network message
                    // rather than "not on this phone".
                    !deployed -> R.string.prof_vc_not_on_network
                    proofReady -> R.string.prof_vc_ready
                    else -> R.string.prof_vc_not_on_phone
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
        // Shown in every state, independent of deployment or credential.
        Text(
            stringResource(R.string.prof_vc_holds),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.labelMedium,
        )
    }
}

/** Maps a verifier failure reason to a string resource. Returns null
 *  when there is no reason to show. Unknown reasons map to a generic message. */
fun verificationFailureRes(reason: String?): Int? = when (reason) {
    // Null means nothing to show, unlike an unrecognised reason. Matching is exact and
    // case-sensitive, so any other string falls through to the generic message.
    null -> null
    "age_not_proven" -> R.string.ver_fail_age
    "facematch_failed" -> R.string.ver_fail_face
    "gender_missing" -> R.string.ver_fail_not_completed
    "expired" -> R.string.ver_fail_expired
    "rejected" -> R.string.ver_fail_rejected
    "already_used" -> R.string.ver_fail_already_used
    "no_unique_identifier" -> R.string.ver_fail_not_completed
    "verify_error" -> R.string.ver_fail_not_completed
    "busy" -> R.string.ver_fail_busy
    "no_answer" -> R.string.ver_fail_no_answer
    "age_bracket_not_proven" -> R.string.ver_fail_bracket
    "cancelled" -> R.string.ver_fail_cancelled
    "nationality_missing" -> R.string.ver_fail_nationality
    "wrong_identifier_type" -> R.string.ver_fail_not_completed
    "proof_not_verified" -> R.string.ver_fail_not_completed
    "app_error" -> R.string.ver_fail_app_error
    else -> R.string.ver_fail_not_finished // unknown / unexpected → generic message
}
