/*
 * Extension that forwards a cancel request for a transaction to the repository's cancel.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.MmsTransactionRepository

internal suspend fun MmsTransactionRepository.cancelTransaction(id: String) {
    cancel(id)
}
