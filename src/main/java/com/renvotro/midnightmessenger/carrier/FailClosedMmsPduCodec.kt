/*
 * Implements MmsPduCodec so that every encode and decode call returns a failed Result carrying an
 * IllegalStateException, without reading its arguments.
 */
package com.renvotro.midnightmessenger.carrier

class FailClosedMmsPduCodec : MmsPduCodec {
    override suspend fun encode(draft: MmsDraft, carrier: MmsCarrierConfiguration): Result<ByteArray> =
        Result.failure(IllegalStateException("Reviewed MMS PDU codec is not connected"))

    override suspend fun decode(
        wapPayload: ByteArray,
        carrier: MmsCarrierConfiguration,
    ): Result<DecodedMms> =
        Result.failure(IllegalStateException("Reviewed MMS PDU codec is not connected"))
}
