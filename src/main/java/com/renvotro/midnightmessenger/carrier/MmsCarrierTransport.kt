/*
 * Sends an MMS draft by reading carrier settings for the draft's subscription, encoding the PDU
 * and posting it over an acquired cellular network.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context

class MmsCarrierTransport(
    private val context: Context,
    private val codec: MmsPduCodec,
    private val http: MmsHttpTransport = MmsHttpTransport()
) {
    /**
     * Any failure is returned as a failed Result, including a missing configuration, an encoding
     * error or a rejected status code. The network is closed after the post in every case.
     */
    suspend fun send(draft: MmsDraft): Result<MmsHttpResponse> = runCatching {
        val configuration = AndroidMmsCarrierConfiguration.read(context, draft.subscriptionId).getOrThrow()
        val pdu = codec.encode(draft, configuration).getOrThrow()
        MmsCellularNetwork(context).acquire(draft.subscriptionId).use { network ->
            http.post(network.network, configuration, pdu).also { response ->
                require(MmsHttpTransportPolicy.isSuccessful(response.statusCode)) {
                    "MMSC rejected the message (${response.statusCode})"
                }
            }
        }
    }
}
