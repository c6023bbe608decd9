/*
 * Links one MMS media reference to its source message; toString reveals neither.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.DisplayMessage

data class MessageMediaEntry(
    val reference: MmsMediaReference,
    val message: DisplayMessage
) {
    override fun toString(): String = "MessageMediaEntry(redacted)"
}
