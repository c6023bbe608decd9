/*
 * Reads Cardano data over HTTPS from the fixed Koios origin, using a connection opener that can be
 * swapped in.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URL
import javax.net.ssl.HttpsURLConnection

class CardanoHttpsTransport(
    private val connect: (URL) -> HttpsURLConnection = KoiosEndpoint::open
) : CardanoReadTransport by FixedCardanoHttpsTransport(KoiosEndpoint.origin("https://api.koios.rest/api/v1/"), connect)
