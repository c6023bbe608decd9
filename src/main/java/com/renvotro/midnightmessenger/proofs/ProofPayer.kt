/*
 * Names who bears the dust cost of a proof.
 */
package com.renvotro.midnightmessenger.proofs

enum class ProofPayer {
    FOUNDING_SPONSOR,
    REQUESTING_ORGANIZATION,
    USER_WALLET,
}
