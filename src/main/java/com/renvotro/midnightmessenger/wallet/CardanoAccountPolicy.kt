/*
 * Fixes the limits and user-facing wording for the single supported Cardano account, and supplies
 * require checks that throw IllegalArgumentException when key ranges or discovery counts fall
 * outside them.
 */
package com.renvotro.midnightmessenger.wallet

internal object CardanoAccountPolicy {
    const val ACCOUNT = 0L
    const val BATCH_KEYS = 20
    const val GAP = 20
    const val MAX_KEYS = 100
    const val BACKUP_WORDS = 24
    const val ENTROPY_BYTES = 32
    const val TITLE = "Supported Cardano account"
    const val SUMMARY = "Account 0 · 24 English words · No extra passphrase"
    const val LIMITS =
        "Checks receiving and change keys until $GAP consecutive unused keys on each " +
            "branch, up to $MAX_KEYS keys per branch. Other accounts, later addresses, " +
            "staking rewards and pending transactions are not included."
    const val RECOVERY_NOTICE =
        "Recover only an unfunded test wallet created here. This app cannot establish " +
            "that another wallet has no funds outside its supported account."

    const val MAX_ADDRESSES = 400

    /**
     * Role must be 0 or 1 and the batch must hold 1 to 20 keys ending at or before key 100, so
     * start 90 allows up to 10.
     */
    fun requireRange(role: Int, start: Int, count: Int) {
        require(paymentPath(role, start))
        require(count in 1..BATCH_KEYS)
        require(count <= MAX_KEYS - start)
    }

    /**
     * Each branch needs 20 to 100 keys, and the wider one is returned, so 20 and 35 give 35.
     */
    fun paymentWindow(receiving: Int, change: Int): Int {
        require(receiving in GAP..MAX_KEYS)
        require(change in GAP..MAX_KEYS)
        return maxOf(receiving, change)
    }

    fun requireDiscovery(
        receiving: Int,
        change: Int,
        requested: Int,
        indexed: Int,
        empty: Int,
    ) {
        paymentWindow(receiving, change)
        // Both branches are counted twice, so 100 and 100 give 400, which is exactly
        // MAX_ADDRESSES.
        require(requested == (receiving + change) * 2)
        require(requested <= MAX_ADDRESSES)
        require(indexed in 0..requested && empty in 0..requested)
        require(indexed + empty == requested)
    }

    fun paymentPath(role: Int, index: Int): Boolean =
        role in 0..1 && index in 0 until MAX_KEYS
}
