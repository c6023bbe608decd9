package com.renvotro.midnightmessenger.wallet

class CardanoWalletSetupActivityCompleteWhenResumed(
    private val activity: CardanoWalletSetupActivity,
    private val review: CardanoVaultIndex,
    private val id: String,
    private val bytes: ByteArray,
) {
    operator fun invoke() {
        // Preprod wallets go to the test store, everything else to the main vault store.
        if (activity.preprod) {
            // Throws IllegalStateException if a preprod activity has no test store.
            checkNotNull(activity.testStore).save(review, id, bytes, activity.restoring)
        } else {
            activity.store.save(review, id, bytes, activity.restoring)
        }
    }
}
