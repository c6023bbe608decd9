/*
 * Runs the approval flow's prepare step on the flow held in a shared reference, which must be
 * filled before run is called.
 */
package com.renvotro.midnightmessenger.wallet

import kotlin.jvm.internal.Ref

internal class ApprovalPreparer(
    private val flow: Ref.ObjectRef<
        CardanoPreprodApprovalFlow<
            CardanoPreprodBiometricPayment.Approval,
            CardanoPreprodPaymentRecord,
        >,
    >,
) {
    suspend fun run(): CardanoPreprodBiometricPayment.Approval {
        // An empty reference throws the same exception an unset lateinit property would.
        val current = flow.element
            ?: throw UninitializedPropertyAccessException(
                "lateinit property flow has not been initialized",
            )
        return current.prepare()
    }
}
