/*
 * Extension that asks the repository to retry a transaction immediately through retryNow.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.MmsTransactionRepository

internal suspend fun MmsTransactionRepository.retry(id: String) {
    retryNow(id)
}
