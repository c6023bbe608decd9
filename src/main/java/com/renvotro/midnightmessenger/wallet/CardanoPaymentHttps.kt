/*
 * Sends Cardano payment transactions and status queries to a Koios HTTPS origin as POST requests.
 * submit and status check their input, then call request. request opens a connection through the
 * injected connect function and stores it in active, so close can disconnect it from another
 * thread. Before each stage, request checks the closed flag and the caller's allowed callback
 * again. Responses are capped in size and total time, must be JSON and fail on malformed UTF-8,
 * and every buffer is zeroed afterwards.
 */
package com.renvotro.midnightmessenger.wallet

import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal class CardanoPaymentHttps(
    private val connect: (URL) -> HttpsURLConnection = KoiosEndpoint::open,
) : CardanoPaymentTransport {
    /**
     * Once close sets this, every later permission check fails, and nothing clears it.
     */
    private val closed = AtomicBoolean()
    /**
     * Holds the one connection in flight, or null when no request is running.
     */
    private val active = AtomicReference<HttpsURLConnection?>()

    override fun close() {
        closed.set(true)
        // getAndSet hands the connection to only one caller, so it is disconnected at most once
        // here, even if a request on another thread is using it.
        active.getAndSet(null)?.disconnect()
    }

    override fun submit(
        bytes: ByteArray,
        allowed: () -> Boolean,
    ): String {
        // An empty body or one over 16,384 bytes is rejected before any connection opens.
        require(bytes.size in 1..16_384)
        val response =
            request("submittx", bytes, "application/cbor", 202, allowed)
                .trim()
        // The response must be a quoted 64-character lowercase hex string, 66 characters with
        // quotes, and the quotes are then stripped.
        require(response.matches(Regex("\"[a-f0-9]{64}\"")))
        return response.removeSurrounding("\"")
    }

    override fun status(
        hash: String,
        allowed: () -> Boolean,
    ): String {
        require(hash.matches(Regex("[a-f0-9]{64}")))
        val request =
            JSONObject()
                .put("_tx_hashes", JSONArray().put(hash))
                .toString()
        val bytes = request.toByteArray(Charsets.UTF_8)
        // finally zeroes the encoded body whether request returns or throws.
        return try {
            request("tx_status", bytes, "application/json", 200, allowed)
        } finally {
            bytes.fill(0)
        }
    }

    private fun requestPermitted(allowed: () -> Boolean) {
        // Throws IllegalStateException when closed or when the caller withdraws permission, and
        // allowed is not called once closed.
        check(!closed.get() && allowed())
    }

    private fun request(
        path: String,
        body: ByteArray,
        contentType: String,
        successCode: Int,
        allowed: () -> Boolean,
    ): String {
        requestPermitted(allowed)
        val connection = connect(URL(KoiosEndpoint.origin("https://api.koios.rest/api/v1/") + path))
        // Allows one request per instance at a time: a concurrent second call disconnects its own
        // connection and fails, leaving the first in place.
        if (!active.compareAndSet(null, connection)) {
            connection.disconnect()
            error("Payment request active")
        }
        val started = System.nanoTime()
        val responseBytes = ByteArray(MAX_RESPONSE_BYTES + 1)
        return try {
            requestPermitted(allowed)
            // Without redirects, a 3xx reply fails the response code check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = REQUEST_TIMEOUT_MS
            connection.readTimeout = REQUEST_TIMEOUT_MS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { output ->
                requestPermitted(allowed)
                output.write(body)
            }
            requestPermitted(allowed)
            // submittx expects 202 and tx_status expects 200, and any other status throws.
            check(connection.responseCode == successCode)
            val contentTypeHeader = connection.contentType
            // Parameters are ignored, so "application/json; charset=utf-8" passes.
            check(
                contentTypeHeader != null &&
                    contentTypeHeader.substringBefore(';').trim()
                        .equals("application/json", ignoreCase = true),
            )
            val declaredLength = connection.contentLengthLong
            // -1 means the length is unknown, and a declared length above 4096 fails before any
            // read.
            require(declaredLength in -1..MAX_RESPONSE_BYTES.toLong())
            var read = 0
            // Reads one byte past the limit so an oversized body is detected.
            connection.inputStream.use { input ->
                while (read < responseBytes.size) {
                    requestPermitted(allowed)
                    // The range also rejects a negative clock difference, and the 15 s total limit
                    // covers bodies that trickle in under the 8 s per-read timeout.
                    check(System.nanoTime() - started in 0..REQUEST_TIMEOUT_NANOS)
                    val chunk =
                        input.read(responseBytes, read, responseBytes.size - read)
                    if (chunk < 0) break
                    // A read into a nonempty range returns bytes or -1, so zero is treated as a
                    // failure.
                    check(chunk > 0)
                    read += chunk
                }
            }
            requestPermitted(allowed)
            check(System.nanoTime() - started in 0..REQUEST_TIMEOUT_NANOS)
            // Reading 4097 bytes means the body went past the limit.
            require(read <= MAX_RESPONSE_BYTES)
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(responseBytes, 0, read))
                .toString()
        } finally {
            responseBytes.fill(0)
            // Clears the slot only if it still holds this connection, since close may already have
            // cleared it.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_RESPONSE_BYTES = 4096
        const val REQUEST_TIMEOUT_MS = 8_000
        const val REQUEST_TIMEOUT_NANOS = 15_000_000_000L
    }
}
