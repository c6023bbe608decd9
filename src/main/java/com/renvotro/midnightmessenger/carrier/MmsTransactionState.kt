/*
 * Names every stage an MMS transaction can be in, covering both sending and downloading.
 */
package com.renvotro.midnightmessenger.carrier

enum class MmsTransactionState {
    STAGED,
    WAITING_FOR_NETWORK,
    ENCODING,
    SENDING,
    DOWNLOADING,
    SENT,
    DELIVERED,
    RECEIVED,
    RETRY_SCHEDULED,
    FAILED_PERMANENTLY,
    CANCELLED,
}
