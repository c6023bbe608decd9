/*
 * MMS provider boxes, each paired with its platformValue integer.
 */
package com.renvotro.midnightmessenger.carrier

enum class MmsProviderBox(val platformValue: Int) {
    INBOX(1), OUTBOX(4), SENT(2), FAILED(5)
}
