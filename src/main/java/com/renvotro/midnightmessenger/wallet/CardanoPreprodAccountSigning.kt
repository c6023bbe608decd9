/*
 * Builds a signing plan for an account transfer. It checks the input and window sizes, then copies
 * the inputs and the owner window. It binds signer keys to the input addresses and prepares the
 * unsigned transaction. It then wraps the result with the signers' credentials. The allowed
 * callback is checked before binding and again at the end, so a refusal in between aborts the
 * plan.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

object CardanoPreprodAccountSigning {
    fun prepare(
        account: String,
        recipient: String,
        amount: BigInteger,
        inputs: List<CardanoInput>,
        parameters: CardanoParameters,
        now: Long,
        ownerWindow: List<String>,
        identity: CardanoPreprodIdentity,
        allowed: () -> Boolean,
    ): CardanoPreprodAccountSigningPlan {
        require(inputs.size in 1..100)
        // The window must be a multiple of four from 80 to 400, so 84 passes and 82 fails.
        require(ownerWindow.size in 80..400 && ownerWindow.size % 4 == 0)
        check(allowed())
        val owned = inputs.map { it.copy(assets = it.assets.toMap()) }
        val paths = ownerWindow.toList()
        val signers = CardanoPreprodKeyBinding.bind(paths, owned.map { it.address }, identity, allowed)
        val plan = CardanoPreprodAccountAda.prepare(account, recipient, amount, owned, parameters, now, paths)
        // The bound signers must match the prepared transaction's witness count one for one.
        check(signers.size == plan.witnessCount && allowed())
        return CardanoPreprodAccountSigningPlan(
            CardanoTransferPlan(plan.unsignedBytes(), account, recipient, plan.amount, plan.fee, plan.amount,
                plan.changeAda, parameters.observedAt + 120_000L, plan.signedBytes, signers),
            signers.map { it.credential },
        )
    }
}
