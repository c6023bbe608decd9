package com.renvotro.midnightmessenger.carrier

/**
 * The MMSC's answer to a posted PDU; body is the m-send-conf PDU, if any. Equality compares the
 * body array by reference.
 */
data class MmsHttpResponse(val statusCode: Int, val body: ByteArray) {
    override fun toString(): String = "MmsHttpResponse(statusCode=$statusCode)"
}
