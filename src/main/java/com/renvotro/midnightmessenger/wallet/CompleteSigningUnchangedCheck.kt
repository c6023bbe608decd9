/*
 * Suspends to ask the activity's store whether the given vault index is still selected.
 */
package com.renvotro.midnightmessenger.wallet

internal class CompleteSigningUnchangedCheck(
    private val activity: CardanoWalletAccessActivity,
    private val review: CardanoVaultIndex
) {
    suspend operator fun invoke() = activity.store.isSelected(review)
}
