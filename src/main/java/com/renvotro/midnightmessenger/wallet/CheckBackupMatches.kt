package com.renvotro.midnightmessenger.wallet

internal fun CardanoPreprodWalletActivity.checkBackupMatches(
    review: CardanoVaultIndex,
    current: CardanoPreprodIdentity,
    words: List<CharArray>
): Boolean {
    return try {
        // The selection is checked again in case it changed while the words were compared.
        store.isSelected(review) &&
            current.belongsTo(review) &&
            current.matchesBackup(words) &&
            store.isSelected(review)
    } finally {
        // Wiped even when a check throws, so the backup words never outlive this call.
        words.forEach { word -> word.fill('\u0000') }
    }
}
