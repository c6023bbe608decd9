/*
 * Turns a transaction's input addresses into signing paths for the preprod test account, after
 * confirming the owner window was derived from the given identity. The allowed callback is polled
 * around each step, and a false result throws and aborts binding.
 */
package com.renvotro.midnightmessenger.wallet

internal object CardanoPreprodKeyBinding {
    // Checks the owner window against the identity's derived addresses, then maps
    // each input address to its role/index signing path. Signers are duplicate-free
    // by credential and sorted by credential.
    fun bind(
        ownerWindow: List<String>,
        inputAddresses: List<String>,
        identity: CardanoPreprodIdentity,
        allowed: () -> Boolean,
    ): List<CardanoPaymentSigner> {
        // The window holds four addresses per index, two roles with two addresses each, so 80 to
        // 400 entries means a gap limit of 20 to 100.
        require(ownerWindow.size in 80..400 && ownerWindow.size % 4 == 0)
        require(inputAddresses.size in 1..100)
        check(allowed())
        // Copies are taken so that all checks and lookups below use the same snapshot.
        val addresses = ownerWindow.toList()
        val accountInputs = inputAddresses.toList()
        require(addresses.distinct().size == addresses.size && addresses.all(CardanoPreprod::keyAddress))
        val gapLimit = addresses.size / 4
        var offset = 0
        for (role in 0..1) {
            // Addresses are derived in batches of at most 20 indexes. With a gap limit of 50,
            // batches start at 0, 20 and 40, with counts of 20, 20 and 10.
            for (start in 0 until gapLimit step 20) {
                check(allowed())
                val count = minOf(20, gapLimit - start)
                val expectedAddresses = identity.discoveryAddresses(role, start, count)
                check(allowed())
                // Each index contributes two addresses to the window.
                val next = offset + count * 2
                require(expectedAddresses == addresses.subList(offset, next)) { "Test account keys changed" }
                offset = next
            }
        }
        val signers = accountInputs.map { address ->
            check(allowed())
            val owner = addresses.indexOf(address)
            require(owner >= 0) { "Input outside recovered test account" }
            // With 80 entries the gap limit is 20 and each role spans 40 entries, so position 45
            // gives role 1 and index 2.
            val role = owner / (gapLimit * 2)
            val index = owner % (gapLimit * 2) / 2
            require(CardanoAccountPolicy.paymentPath(role, index))
            CardanoPaymentSigner(role, index, CardanoTransactions.credential(address))
        }.distinctBy { it.credential }.sortedBy { it.credential }
        require(signers.size in 1..40)
        check(allowed())
        return signers
    }
}
