/*
 * Reads Midnight wallet state from a developer bridge over HTTP GET and returns it as a Result.
 * The constructor rejects any configuration that DeveloperBridgeSecurity blocks. connect checks
 * the unauthenticated /health endpoint, and synchronizedSnapshot checks the authenticated snapshot
 * and maps it into MidnightWalletSnapshot. Each request opens and closes its own connection, so
 * the bridge keeps no state between calls.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.time.Instant

class AndroidDeveloperMidnightBridge(
    private val configuration: DeveloperBridgeConfiguration,
) : MidnightWalletSdkPort {
    /**
     * A blocked configuration throws IllegalArgumentException whose message is the block reason.
     */
    init {
        val decision = DeveloperBridgeSecurity.evaluate(configuration)
        require(decision is DeveloperBridgeDecision.Allowed) {
            (decision as DeveloperBridgeDecision.Blocked).reason
        }
    }

    /**
     * Any thrown exception, such as a network error, bad JSON or a failed require, becomes a
     * failed Result.
     */
    override suspend fun connect() = runCatching {
        val health = request("/health", authenticated = false)
        require(health.getInt("schemaVersion") == 1) { "Unsupported bridge schema" }
        require(health.getBoolean("walletConfigured")) { "Wallet runtime needs setup" }
    }

    override suspend fun synchronizedSnapshot() = runCatching {
        val json = request("/v1/wallet/snapshot", authenticated = true)
        require(json.getInt("schemaVersion") == 1) { "Unsupported wallet snapshot schema" }
        // The origin below is set to the official SDK only after this source check passes.
        require(json.getString("source") == "official_wallet_sdk") {
            "Unofficial wallet state rejected"
        }
        // A missing field throws JSONException. statusDetail is cut to its first 160 characters.
        MidnightWalletSnapshot(
            phase = json.getString("phase").toConnectionPhase(),
            origin = WalletDataOrigin.OFFICIAL_WALLET_SDK,
            network = json.getString("network").toWalletNetwork(),
            isSynced = json.getBoolean("isSynced"),
            nightAvailable = json.decimal("nightAvailable"),
            nightRegistered = json.decimal("nightRegistered"),
            dustAvailable = json.decimal("dustAvailable"),
            dustCapacity = json.decimal("dustCapacity"),
            dailyDustRegeneration = json.decimal("dailyDustRegeneration"),
            updatedAt = Instant.parse(json.getString("updatedAt")),
            statusDetail = json.getString("statusDetail").take(160),
        )
    }

    override suspend fun disconnect() = Unit

    /**
     * Blocking network I/O is moved onto the IO dispatcher.
     */
    private suspend fun request(path: String, authenticated: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            // Paths begin with "/", so resolving replaces any path on the endpoint: an endpoint
            // ending in /base/ plus "/health" gives /health on the same host and port.
            val connection = (configuration.endpoint.resolve(path).toURL()
                .openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 5_000
                connection.readTimeout = 15_000
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                // Only snapshot requests send the token; /health goes without it.
                if (authenticated) {
                    connection.setRequestProperty("Authorization", "Bearer ${String(configuration.bearerToken)}")
                }
                // Reading the status sends the request and waits for the reply.
                val status = connection.responseCode
                // Error responses carry their body on the error stream.
                val body = (if (status in 200..299) connection.inputStream else
                    connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Any non-2xx status throws IllegalStateException, and the body read above is
                // dropped.
                check(status in 200..299) { "Midnight bridge returned HTTP $status" }
                // An empty body throws JSONException.
                JSONObject(body)
            } finally {
                // Runs on every path, including failures.
                connection.disconnect()
            }
        }
}

/**
 * getString also accepts a JSON number, so "2.5" and 2.5 both parse. "-1" fails the check, and
 * "abc" throws NumberFormatException.
 */
private fun JSONObject.decimal(name: String): BigDecimal =
    BigDecimal(getString(name)).also {
        require(it >= BigDecimal.ZERO) { "$name cannot be negative" }
    }

/**
 * Matching is case-sensitive, so "Preprod" is rejected.
 */
private fun String.toWalletNetwork() = when (this) {
    "preview" -> WalletNetwork.PREVIEW
    "preprod" -> WalletNetwork.PREPROD
    "mainnet" -> WalletNetwork.MAINNET
    else -> throw IllegalArgumentException("Unknown Midnight network")
}

private fun String.toConnectionPhase() = when (this) {
    "not_connected" -> MidnightConnectionPhase.NOT_CONNECTED
    "connecting" -> MidnightConnectionPhase.CONNECTING
    "syncing" -> MidnightConnectionPhase.SYNCING
    "ready" -> MidnightConnectionPhase.READY
    "degraded" -> MidnightConnectionPhase.DEGRADED
    "error" -> MidnightConnectionPhase.ERROR
    else -> throw IllegalArgumentException("Unknown wallet phase")
}
