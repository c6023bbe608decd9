/*
 * Sends one encoded MMS PDU as an HTTP POST to the carrier's MMSC on the given network and returns
 * the status code with the reply body. A non-blank proxy in the configuration is used together
 * with configuration.port, and the connection is disconnected whether the exchange succeeds or
 * throws.
 */
package com.renvotro.midnightmessenger.carrier

import android.net.Network
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts an encoded MMS PDU to the carrier's MMSC over the given (MMS) network, through the
 * carrier's proxy when it names one.
 */
class MmsHttpTransport {
    suspend fun post(network: Network, configuration: MmsCarrierConfiguration, pdu: ByteArray): MmsHttpResponse =
        withContext(Dispatchers.IO) {
            val url = URL(configuration.mmscUrl)
            // Any other scheme fails with IllegalArgumentException before a connection is opened.
            require(url.protocol in setOf("http", "https")) { "MMSC address is not HTTP" }
            val proxy = configuration.proxy?.takeIf(String::isNotBlank)?.let {
                Proxy(Proxy.Type.HTTP, InetSocketAddress(it, configuration.port))
            }
            // Opening through Network binds the connection to that network rather than the default
            // route.
            val connection = (if (proxy != null) network.openConnection(url, proxy) else network.openConnection(url)) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = MmsHttpTransportPolicy.TIMEOUT_MILLIS
                connection.readTimeout = MmsHttpTransportPolicy.TIMEOUT_MILLIS
                connection.setFixedLengthStreamingMode(pdu.size)
                connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message")
                connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic")
                configuration.userAgentProfileUrl?.let { connection.setRequestProperty("x-wap-profile", it) }
                connection.outputStream.use { it.write(pdu) }
                val status = connection.responseCode
                // From 400 up the reply is on errorStream, which may be null and then yields an
                // empty body.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                // A reply over MAX_RESPONSE_BYTES makes readBounded throw, so post throws too.
                val body = stream?.use { MmsMediaPolicy.readBounded(it, MmsHttpTransportPolicy.MAX_RESPONSE_BYTES) } ?: ByteArray(0)
                MmsHttpResponse(status, body)
            } finally {
                connection.disconnect()
            }
        }
}
