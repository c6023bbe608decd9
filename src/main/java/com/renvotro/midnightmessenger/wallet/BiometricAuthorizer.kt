/*
 * Sends an approval that was prepared earlier to the approval flow held in a shared reference, and
 * returns the payment record it produces.
 */
package com.renvotro.midnightmessenger.wallet

import kotlin.jvm.internal.Ref

internal class BiometricAuthorizer(
    private val flow: Ref.ObjectRef<
        CardanoPreprodApprovalFlow<
            CardanoPreprodBiometricPayment.Approval,
            CardanoPreprodPaymentRecord,
        >,
    >,
    private val approval: CardanoPreprodBiometricPayment.Approval,
) {
    suspend fun run(): CardanoPreprodPaymentRecord {
        // The reference is read only when run is called, so it can be set after construction; if
        // it is still empty, this throws like an unset lateinit.
        val current = flow.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property flow has not been initialized",
            )
        return current.authorize(approval)
    }
}
