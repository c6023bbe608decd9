/*
 * Sends the approved payment through the approval flow and returns its payment record.
 */
package com.renvotro.midnightmessenger.wallet

internal suspend fun CardanoPreprodWalletActivity.sendReceipt(
    flow: CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>,
): CardanoPreprodPaymentRecord = flow.send()
