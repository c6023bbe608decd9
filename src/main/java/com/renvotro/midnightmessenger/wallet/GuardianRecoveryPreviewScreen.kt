package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
