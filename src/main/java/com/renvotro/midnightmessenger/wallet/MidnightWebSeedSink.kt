/*
 * Hands one 64-byte seed to a web runtime over a message port, and only while the binding reports
 * that this port owns a ready runtime. Each sink accepts one send attempt. A failed send, like a
 * direct retire call, closes the binding and the port and then stops the runtime. Every call must
 * run on the main thread.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.Looper
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewFeature

class MidnightWebSeedSink(
    private val port: WebMessagePortCompat, private val binding: MidnightRuntimeBinding,
    private val elapsedRealtime: () -> Long, private val terminateRuntime: () -> Unit,
) : MidnightSeedSink {
    private var sent = false; private var closed = false; private var terminated = false
    private fun mainThread() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }
    private fun ownsReadyRuntime(): Boolean = binding.owns(port, elapsedRealtime())

    override fun sendBorrowedSeed(seed: ByteArray) {
        mainThread(); check(!sent && !closed && ownsReadyRuntime()) { "Fresh private runtime required" }
        // Set before the checks below, so a failed attempt cannot be repeated on this sink.
        sent = true
        try {
            check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER))
            require(seed.size == 64)
            val copy = seed.copyOf()
            // The posted copy is wiped whether or not delivery succeeds.
            try { check(ownsReadyRuntime() && !closed); port.postMessage(WebMessageCompat(copy)); check(ownsReadyRuntime() && !closed) } finally { copy.fill(0) }
        } catch (failure: Throwable) {
            // A failure while retiring is attached to the original error, so the caller still sees
            // the first cause.
            try {
                retire()
            } catch (retireFailure: Throwable) {
                if (retireFailure !== failure) failure.addSuppressed(retireFailure)
            }
            throw failure
        }
    }

    override fun retire() {
        mainThread(); closed = true; binding.close()
        // The terminated flag makes terminateRuntime run only once across repeated retire calls,
        // even when port.close throws.
        try { port.close() } finally { if (!terminated) { terminateRuntime(); terminated = true } }
    }

    override fun toString(): String = "MidnightWebSeedSink(redacted)"
}
