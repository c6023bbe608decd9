/*
 * Picks the Koios base URL for a transport and opens connections to it. origin lets a system
 * property replace the fixed origin. open hands back an HttpsURLConnection in every accepted case,
 * so callers written for HTTPS also work with a plain-HTTP loopback origin through
 * LoopbackConnection. Plain HTTP to any other host is refused.
 */
package com.renvotro.midnightmessenger.wallet

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection

/**
 * Chooses the Koios origin. The fixed origins named by the transports are used unless the system
 * property "midnight.koios.mainnet" or "midnight.koios.preprod" names another one, as tests and
 * the start command do to reach the local Koios stand-in (stubs/koios). A plain-HTTP origin is
 * accepted only on this machine (loopback).
 */
internal object KoiosEndpoint {
    fun origin(fixed: String): String {
        val key = if (fixed.startsWith("https://preprod.")) "midnight.koios.preprod" else "midnight.koios.mainnet"
        return System.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { if (it.endsWith("/")) it else "$it/" } ?: fixed
    }

    /**
     * HttpsURLConnection is tested first because it is a subclass of HttpURLConnection; with the
     * branches swapped, real HTTPS connections would fall into the loopback branch.
     */
    fun open(url: URL): HttpsURLConnection = when (val opened = url.openConnection()) {
        is HttpsURLConnection -> opened
        is HttpURLConnection -> {
            // The host is resolved and must be a loopback address, so a host name that resolves to
            // loopback also passes. Anything else throws IllegalStateException.
            check(url.protocol == "http" && InetAddress.getByName(url.host).isLoopbackAddress) {
                "Plain HTTP is only for a local Koios"
            }
            LoopbackConnection(url, opened)
        }
        else -> error("Unsupported Koios connection")
    }

    /** Hands a loopback HTTP connection to code written for HTTPS connections. */
    private class LoopbackConnection(url: URL, private val inner: HttpURLConnection) : HttpsURLConnection(url) {
        override fun connect() = inner.connect()
        override fun disconnect() = inner.disconnect()
        override fun usingProxy() = inner.usingProxy()
        /**
         * With no TLS, callers inspecting the connection see cipher suite "NONE", no local
         * certificates and an empty server chain.
         */
        override fun getCipherSuite(): String = "NONE"
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
        override fun setRequestMethod(method: String) { inner.requestMethod = method }
        override fun getRequestMethod(): String = inner.requestMethod
        override fun setRequestProperty(key: String, value: String?) = inner.setRequestProperty(key, value)
        override fun setDoOutput(dooutput: Boolean) { inner.doOutput = dooutput }
        override fun setUseCaches(usecaches: Boolean) { inner.useCaches = usecaches }
        override fun setConnectTimeout(timeout: Int) { inner.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { inner.readTimeout = timeout }
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { inner.instanceFollowRedirects = followRedirects }
        override fun setFixedLengthStreamingMode(contentLength: Int) = inner.setFixedLengthStreamingMode(contentLength)
        override fun getOutputStream(): OutputStream = inner.outputStream
        override fun getInputStream(): InputStream = inner.inputStream
        override fun getErrorStream(): InputStream? = inner.errorStream
        override fun getResponseCode(): Int = inner.responseCode
        override fun getContentType(): String? = inner.contentType
        override fun getContentLengthLong(): Long = inner.contentLengthLong
        override fun getHeaderField(name: String?): String? = inner.getHeaderField(name)
    }
}
