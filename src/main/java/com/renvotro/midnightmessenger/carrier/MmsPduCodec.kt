/*
 * Encodes drafts to MMS bytes and decodes WAP payloads, returning any failure as a Result.
 */
package com.renvotro.midnightmessenger.carrier

interface MmsPduCodec {
    suspend fun encode(draft: MmsDraft, carrier: MmsCarrierConfiguration): Result<ByteArray>
    suspend fun decode(wapPayload: ByteArray, carrier: MmsCarrierConfiguration): Result<DecodedMms>
}
