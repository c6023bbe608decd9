package com.renvotro.midnightmessenger.personalai

import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object HuggingFaceFetcher : OpenModelFetcher {

    /**
     * Resolves one redirect hop from [from] to [location]. Returns null unless the target is plain
     * https on the default port, without user info, on an allowed redirect host.
     */
    fun redirectTarget(from: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        // A relative Location is resolved against the current URL; an unparsable one ends the
        // chain.
        val target = runCatching { URI(from).resolve(location.trim()) }.getOrNull()
            ?: return null
        if (target.scheme != "https" || target.rawUserInfo != null || (target.port != -1 && target.port != 443))
            return null
        return target.toString().takeIf { OpenModelCatalog.allowedRedirectHost(target.host) }
    }

    override fun open(url: String, offset: Long): ModelResponse {
        // Only the first URL must be pinned; every later hop is checked by redirectTarget instead.
        require(OpenModelCatalog.pinnedUrl(url)) { "not a pinned model URL" }
        var at = url
        // Don't follow blindly.
        repeat(MAX_REDIRECTS + 1) {
            val connection = (URL(at).openConnection() as HttpsURLConnection).apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 30_000
                // Ask for uncompressed bytes so the byte count and hash match the file on disk.
                setRequestProperty("Accept-Encoding", "identity")
                // Resumes a partial download; the server should answer 206 with the bytes from
                // offset onward.
                if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
            }
            val code = connection.responseCode
            if (code in 300..399) {
                val next = redirectTarget(at, connection.getHeaderField("Location"))
                connection.disconnect()
                // A refused redirect returns its own 3xx code with an empty body.
                if (next == null) return ModelResponse(code, ByteArrayInputStream(ByteArray(0)), 0)
                at = next
                return@repeat
            }
            val ok = code == 200 || code == 206
            return ModelResponse(
                code = code,
                body = if (ok) connection.inputStream else ByteArrayInputStream(ByteArray(0)),
                length = connection.contentLengthLong,
                onClose = connection::disconnect,
            )
        }
        // Every attempt was redirected, reported as a 3xx code with an empty body.
        return ModelResponse(310, ByteArrayInputStream(ByteArray(0)), 0)
    }

    const val MAX_REDIRECTS = 4
}
