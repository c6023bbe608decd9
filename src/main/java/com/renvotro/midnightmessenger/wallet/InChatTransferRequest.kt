/*
 * Describes one in-chat transfer: conversation, recipient persona and shielded address commitment,
 * asset, amount and an optional encrypted memo.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class InChatTransferRequest(
    val conversationId: String,
    val recipientPersonaId: String,
    val recipientShieldedAddressCommitment: ByteArray,
    val asset: ShieldedAsset,
    val amount: BigDecimal,
    val encryptedMemo: ByteArray?,
)
