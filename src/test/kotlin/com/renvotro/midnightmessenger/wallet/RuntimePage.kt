package com.renvotro.midnightmessenger.wallet

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebView
import androidx.webkit.internal.ApiFeature
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The wallet runtime page's side of the bridge, played by the tests. Robolectric's WebView runs no
 * script, so the test raises the page's "listening" title, posts on the page's message port what
 * the runtime would post, and reads the commands the app posts to it.
 */
class RuntimePage(private val activity: Activity) {
    companion object {
        /**
         * A phone's WebView takes array-buffer messages (the seed goes out as one); Robolectric's
         * WebView has no WebView APK, so the test declares the feature the APK would report.
         */
        fun declareWebView() {
            ApiFeature.getWebViewApkFeaturesForTesting().add("WEB_MESSAGE_ARRAY_BUFFER")
        }

        fun progress(synced: Boolean, applied: Int, highest: Int) = """{"op":"progress","synced":$synced,
            "shielded":{"appliedIndex":"$applied","highestRelevantWalletIndex":"$highest","complete":$synced},
            "dust":{"appliedIndex":"$applied","highestRelevantWalletIndex":"$highest","complete":$synced}}"""
    }

    /** The runtime's WebView on the screen, once the screen made one. */
    val view: WebView?
        get() {
            fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { group ->
                (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
            }
            return find(activity.window.decorView)
        }

    /** The page reports that it listens; the app then hands it a port. */
    fun listen() {
        val web = checkNotNull(view)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "midnight-wallet-listening")
    }

    private val port get() = shadowOf(checkNotNull(view)).createdPorts.last()[1]

    fun post(json: String) = port.postMessage(WebMessage(json))

    /** The commands the app posted to the page, oldest first. */
    fun commands(): List<JSONObject> =
        port.receivedMessages.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.filter { it.has("op") }
}
