/*
 * Reports whether the given vault index is still the store's selected entry.
 */
package com.renvotro.midnightmessenger.wallet

internal suspend fun isUnchangedSelection(
    activity: CardanoWalletAccessActivity,
    review: CardanoVaultIndex,
) = activity.store.isSelected(review)
