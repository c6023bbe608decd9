/*
 * Reports whether review is still the store's selection.
 */
package com.renvotro.midnightmessenger.wallet

internal fun CardanoPreprodWalletActivity.isUnchanged(review: CardanoVaultIndex): Boolean {
    return store.isSelected(review)
}
