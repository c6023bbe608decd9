package com.renvotro.midnightmessenger.signal

import android.webkit.JavascriptInterface

/**
 * The WebView's bridge back to [WatchTogether]: forwards the player's
 * state reports.
 */
internal class WatchBridge {
    /**
     * Only annotated methods are reachable from page script; the JSON string is forwarded
     * unparsed.
     */
    @JavascriptInterface
    fun onState(json: String) {
        WatchTogether.onPlayerReport(json)
    }
}
