package com.renvotro.midnightmessenger.translate

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Fetches model files over HTTPS, only from URLs ModelCatalog pins.
 * Redirects are refused, so a redirect cannot move the download off that pin.
 */
object HttpsModelFetcher : ModelFetcher {
    @Throws(IOException::class)
    override fun open(url: String, offset: Long): FetchResponse {
        // Fails with IllegalArgumentException, not IOException, before any connection opens.
        require(ModelCatalog.pinnedUrl(url)) { "not a pinned model URL" }
        val conn = URL(url).openConnection() as HttpsURLConnection
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        // Milliseconds: 15 s to connect, 30 s of silence while reading.
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // The archive must arrive byte-for-byte or it cannot verify.
        conn.setRequestProperty("Accept-Encoding", "identity")
        // Resumes at offset. A 206 holds the rest, but a 200 holds the whole file from byte zero.
        if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")
        val code = conn.responseCode
        val body = when (code) {
            // Any other code gets an empty body, so no error page is read as model data.
            200, 206 -> conn.inputStream
            else -> ByteArrayInputStream(ByteArray(0))
        }
        // contentLengthLong is -1 when the server sent no length; the 32-bit
        // contentLength would not fit large files.
        val length = conn.contentLengthLong
        return FetchResponse(code, body, length) { conn.disconnect() }
    }
}
