package com.renvotro.midnightmessenger.signal

import java.net.URI
import java.util.Locale

/**
 * Identifies the two link shapes the verification part of the app needs:
 * ZKPassport's request links and the link a finished check returns on.
 */
object VerificationLinks {
    /** The link a finished check lands back on. */
    const val RETURN_LINK = "midnightselect://verified"

    /**
     * Could [url] be ZKPassport's verification request? It must be an https
     * link on zkpassport.id or one of its subdomains, on the default port,
     * with no user info and at most 8192 characters long.
     */
    fun isZkPassportLink(url: String?): Boolean {
        // A malformed link makes URI throw; that and a null url both give false.
        val uri = runCatching { url?.let(::URI) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        // The leading dot keeps a host such as notzkpassport.id from matching. A port of -1 means
        // none was written.
        return url != null && uri.scheme == "https" && uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            (host == "zkpassport.id" || host.endsWith(".zkpassport.id")) &&
            url.length <= 8192
    }

    /** Is [data] the finished-check link a check returns on? */
    fun isVerifiedReturn(data: String?): Boolean {
        val uri = runCatching { data?.let(::URI) }.getOrNull() ?: return false
        // The scheme matches in any case, the host only exactly, and any path other than "/" is
        // refused.
        return uri.scheme.equals("midnightselect", ignoreCase = true) &&
            uri.host == "verified" &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
            uri.userInfo == null && uri.port == -1 &&
            (data?.length ?: 0) <= 2048
    }
}
