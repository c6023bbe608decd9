/*
 * Asks the activity's store whether the given vault index is selected.
 */
package com.renvotro.midnightmessenger.wallet

private suspend fun isSelectedBeforeRead(
    activity: CardanoWalletAccessActivity,
    review: CardanoVaultIndex,
) = activity.store.isSelected(review)
