package com.renvotro.midnightmessenger.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Static slot-label content for the action buttons across the
// guardian-recovery screens, one named value per button.
internal val checkForAnswersLabel: @Composable RowScope.() -> Unit = { Text("Check for answers") }
/**
 * The RowScope receiver matches the content slot of Material 3 buttons. Each label is a top-level
 * val created once, so callers pass the same lambda instance on every recomposition.
 */
internal val askLabel: @Composable RowScope.() -> Unit = { Text("Ask") }
internal val sendPiecesLabel: @Composable RowScope.() -> Unit = { Text("Send pieces to chosen helpers") }
internal val rotateLabel: @Composable RowScope.() -> Unit = { Text("Rotate (new set, old pieces revoked)") }
/**
 * This is kept apart from cancelLabel because the wording differs, so the two are not
 * interchangeable.
 */
internal val cancelNotMeLabel: @Composable RowScope.() -> Unit = { Text("Cancel — this wasn't me") }
internal val helpLabel: @Composable RowScope.() -> Unit = { Text("Help") }
internal val declineLabel: @Composable RowScope.() -> Unit = { Text("Decline") }
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }
internal val safetyNumberMatchedLabel: @Composable RowScope.() -> Unit = { Text("I called; the safety number matched") }
internal val releaseLabel: @Composable RowScope.() -> Unit = { Text("Release") }
internal val refuseLabel: @Composable RowScope.() -> Unit = { Text("Refuse") }
internal val askHelpersLabel: @Composable RowScope.() -> Unit = { Text("Ask helpers for pieces") }
internal val rebuildWalletLabel: @Composable RowScope.() -> Unit = { Text("Rebuild wallet") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Guardian recovery (helpers each hold a piece of the wallet and release it after a call) is still
 * coming, as the recovery story says, so its preview stays off in this build.
 */
object GuardianRecoveryPreview {
    const val ENABLED = false

    /** The preview shows only where it is turned on and a test wallet exists to protect. */
    fun isEnabled(context: Context): Boolean =
        ENABLED && MidnightTestWalletStore.existsFor(context, MidnightNetworkConfig.ACTIVE)
}

/**
 * Preview of the guardian-recovery steps. Rebuilding needs pieces released by helpers, which this
 * build cannot collect yet, so [onRebuilt] is reached only through the restore screens.
 */
@Composable
fun GuardianRecoveryPreviewScreen(onRebuilt: (ByteArray) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Recover with guardians", style = MaterialTheme.typography.titleMedium)
        Text("1. Ask the helpers you chose for their pieces.")
        Text("2. Each helper calls you and checks your safety number before releasing a piece.")
        Text("3. With enough pieces, the wallet is rebuilt on this phone.")
        Text(
            "Guardian recovery isn't available yet. Restore from your 24 words or an encrypted backup file instead.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
