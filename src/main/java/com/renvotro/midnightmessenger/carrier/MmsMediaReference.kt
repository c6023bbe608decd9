/*
 * Points to one MMS history part by positive thread and message ids, with toString redacted.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsMediaReference(
    val threadId: Long,
    val messageId: Long,
    val part: MmsHistoryPart
) {
    init {
        require(threadId > 0 && messageId > 0)
    }

    override fun toString(): String = "MmsMediaReference(redacted)"
}
