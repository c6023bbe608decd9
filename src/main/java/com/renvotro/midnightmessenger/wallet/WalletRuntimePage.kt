/*
 * Runs the bundled wallet page inside a locked-down WebView. Requests to the fixed origin are
 * answered from the app's assets, and requests to the active network's indexer and node hosts load
 * normally. Every other request gets an empty 403 response. `bundleMatches` compares the bundled
 * manifest's network with the active one. `configure` installs the clients that enforce this
 * policy and reports when the loaded page announces that it is listening.
 */
package com.renvotro.midnightmessenger.wallet

import android.annotation.SuppressLint
import android.content.res.AssetManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.io.ByteArrayInputStream

/** WebView policy for the bundled wallet page.
 *
 * The page and its assets are served from the app's assets on a fixed origin; apart from that origin, only the
 * active network's indexer and node hosts may be reached. */
object WalletRuntimePage {
    /**
     * No request to this host reaches the network: paths that are served come from assets, and any
     * other path falls through to the final host check and gets a 403.
     */
    const val ORIGIN_HOST = "midnight-wallet.invalid"
    const val PAGE_URL = "https://$ORIGIN_HOST/wallet.html"
    const val CHANNEL = "midnight-wallet-v1"

    private const val TAG = "MidnightTestWallet"
    private const val LISTENING_TITLE = "midnight-wallet-listening"
    private val NETWORK = MidnightNetworkConfig.ACTIVE

    /**
     * `setOfNotNull` drops a missing host, so a network with no node host allows only its indexer.
     */
    private val NETWORK_HOSTS = setOfNotNull(NETWORK.indexerHost, NETWORK.nodeHost)
    /**
     * The name must start with a lowercase letter or digit and may not contain dots or slashes.
     * For example, "spend_1.prover" matches, while "../key.prover" and "a/b.params" do not, so a
     * proof path cannot leave the proof asset folder.
     */
    private val PROOF_FILE = Regex("[a-z0-9][a-z0-9_-]{0,95}\\.(prover|verifier|bzkir|params)")

    /** Checks that the bundled wallet manifest was built for the active network. */
    fun bundleMatches(assets: AssetManager): Boolean {
        // A missing manifest, unreadable JSON or an absent "network" key gives null, so the check
        // fails whenever the active network id is not null.
        val network = runCatching {
            assets.open("wallet/wallet-manifest.json").bufferedReader().use {
                JSONObject(it.readText()).getString("network")
            }
        }.getOrNull()
        return network == NETWORK.id
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(view: WebView, assets: AssetManager, onListening: (WebView) -> Unit) {
        // The page may run scripts but cannot read files, content providers, DOM storage or
        // databases, cannot load http content and cannot open new windows.
        view.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            databaseEnabled = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                // Only GET requests over https to the fixed origin are served from assets.
                if (request.method == "GET" && uri.scheme == "https" && uri.host == ORIGIN_HOST) {
                    when (uri.path) {
                        "/wallet.html" -> {
                            return WebResourceResponse("text/html", "UTF-8", assets.open("wallet/wallet.html"))
                        }
                        "/wallet.js" -> {
                            return WebResourceResponse(
                                "text/javascript", "UTF-8", 200, "OK", mapOf("Cache-Control" to "no-store"),
                                assets.open("wallet/wallet.js"),
                            )
                        }
                        "/checkpoint/starting-point.json" -> {
                            // When this checkpoint asset is absent, the request falls through to
                            // the host check and is refused with a 403.
                            val checkpoint = runCatching { assets.open("wallet/checkpoint/starting-point.json") }
                                .getOrNull()
                            if (checkpoint != null) return WebResourceResponse(
                                "application/json", "UTF-8", 200, "OK", mapOf("Cache-Control" to "no-store"), checkpoint
                            )
                        }
                        "/checkpoint/dust-donor.json" -> {
                            val dustDonor = runCatching { assets.open("wallet/checkpoint/dust-donor.json") }.getOrNull()
                            if (dustDonor != null) return WebResourceResponse(
                                "application/json", "UTF-8", 200, "OK", mapOf("Cache-Control" to "no-store"), dustDonor
                            )
                        }
                    }
                    // `removePrefix` returns the path unchanged when the prefix is missing, so the
                    // `startsWith` test on the next line is what restricts this branch to proof
                    // paths.
                    val proof = uri.path?.removePrefix("/proof/")
                    if (uri.path?.startsWith("/proof/") == true && proof != null && PROOF_FILE.matches(proof)) {
                        val proofAsset = runCatching { assets.open("wallet/proof/$proof") }.getOrNull()
                        if (proofAsset != null) return WebResourceResponse(
                            "application/octet-stream", null, 200, "OK", mapOf("Cache-Control" to "no-store"),
                            proofAsset,
                        )
                    }
                }
                // Only the active network's hosts over https or wss load normally; every other request is refused.
                return if (uri.host in NETWORK_HOSTS && uri.scheme in setOf("https", "wss")) {
                    null
                } else {
                    WebResourceResponse(
                        "text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0))
                    )
                }
            }

            // Returning true cancels every navigation, so the page cannot move the WebView to
            // another URL.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Console output from the page is swallowed.
                return true
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                // The page signals readiness by setting this title. Checking the URL as well means
                // only a page on the fixed origin can trigger `onListening`.
                if (title == LISTENING_TITLE &&
                    view.url?.startsWith("https://$ORIGIN_HOST/") == true
                ) onListening(view)
            }
        }
    }
}
