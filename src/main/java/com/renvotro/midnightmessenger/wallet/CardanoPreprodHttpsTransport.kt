/*
 * Serves reads from the fixed preprod Koios origin by forwarding each request and close to a
 * FixedCardanoHttpsTransport, which uses the connection opener passed in.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class CardanoPreprodHttpsTransport(
    private val connect: (URL) -> HttpsURLConnection = KoiosEndpoint::open,
) : CardanoReadTransport {
    private val delegate = FixedCardanoHttpsTransport(KoiosEndpoint.origin("https://preprod.koios.rest/api/v1/"), connect)

    override fun request(path: String, body: ByteArray?, allowed: () -> Boolean): String =
        delegate.request(path, body, allowed)

    override fun close() = delegate.close()
}
