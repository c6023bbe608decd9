/*
 * Passes each call straight to CardanoPaymentStorage, built from an atomic file and a field
 * cipher. The Context constructor keeps the encrypted journal in noBackupFilesDir under a fixed
 * file name and cipher alias.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.InboxFieldCipher
import java.io.File

class CardanoPaymentJournal(
    file: AtomicFile,
    cipher: InboxFieldCipher,
) {
    private val storage = CardanoPaymentStorage(file, cipher)

    constructor(context: Context) : this(
        AtomicFile(File(context.noBackupFilesDir, "cardano-payments-v1.enc")),
        AndroidInboxCipher("midnight_select_payments_v1"),
    )

    fun list(wallet: String): List<PaymentRecord> =
        storage.list(wallet)

    fun add(record: PaymentRecord): PaymentRecord =
        storage.add(record)

    /**
     * depth defaults to 0 when the caller gives none.
     */
    fun move(
        reviewed: PaymentRecord,
        stage: PaymentStage,
        depth: Long = 0,
    ): PaymentRecord =
        storage.move(reviewed, stage, depth)

    fun recover(wallet: String): List<PaymentRecord> =
        storage.recover(wallet)

    fun page(
        wallet: String,
        filter: CardanoHistoryFilter,
        page: Int = 0,
    ): CardanoHistoryPage =
        storage.page(wallet, filter, page)

    fun recoverPending(wallet: String) {
        storage.recoverPending(wallet)
    }
}
