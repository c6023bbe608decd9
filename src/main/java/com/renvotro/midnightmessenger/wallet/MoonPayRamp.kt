package com.renvotro.midnightmessenger.wallet

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MoonPayRamp {
    const val LIVE_ENABLED = false
    const val PATH = "/v1/onramp/moonpay/url"
    sealed class Result {
        data class Open(val url: String) : Result()
        data class Problem(val message: String) : Result()
    }
    suspend fun sandboxUrl(flow: String): Result = withContext(Dispatchers.IO) {
        Result.Problem("Not available in this build.")
    }

    fun isAllowedWidgetUrl(url: String): Boolean = runCatching {
        val parsed = URI(url)
        // Hosts must match exactly, so subdomains, user info and non-https schemes are rejected,
        // and unparsable input yields false.
        parsed.scheme == "https" && parsed.host in ALLOWED_HOSTS && parsed.rawUserInfo == null
    }.getOrDefault(false)

    private val ALLOWED_HOSTS = setOf("buy-sandbox.moonpay.com", "sell-sandbox.moonpay.com")
}
