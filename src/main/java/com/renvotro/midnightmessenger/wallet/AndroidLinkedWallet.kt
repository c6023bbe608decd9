/*
 * Parses a JSON wallet snapshot into a LinkedWalletState and throws IllegalStateException on any
 * field that fails its check. parse reads the optional transfer, then parseAsset handles each
 * chain object, using parseAssetQuantity for amounts and LinkedWalletPolicy.fresh to drop old
 * data. The state, propose, cancel and forget methods always throw.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import java.math.BigInteger
import org.json.JSONObject

class AndroidLinkedWallet(private val context: Context) {
    suspend fun state(): LinkedWalletState =
        throw IllegalStateException("Desktop wallet linking was removed")

    suspend fun propose(account: String, recipient: String, amount: String, asset: String): LinkedWalletState =
        throw IllegalStateException("Desktop wallet linking was removed")

    suspend fun cancel(id: String): LinkedWalletState =
        throw IllegalStateException("Desktop wallet linking was removed")

    suspend fun forget() {
        throw IllegalStateException("Desktop wallet linking was removed")
    }

    internal fun parse(json: JSONObject, expectedExpiry: Long): LinkedWalletState {
        // The whole snapshot is rejected unless the schema is 1 and the expiry equals the caller's
        // value; later string fields are cut short with take rather than rejected for length.
        check(json.getInt("schemaVersion") == 1 && json.getLong("expiresAt") == expectedExpiry)
        val request = json.optJSONObject("request")?.let { item ->
            val status = item.getString("status")
            // An unknown status or asset throws and fails the whole parse, not just the request.
            check(status in setOf("AWAITING_REVIEW", "PREPARING", "READY", "SUBMITTING", "SUBMITTED", "UNCERTAIN", "CANCELLED", "FAILED"))
            LinkedTransfer(
                item.getString("id").take(64),
                status,
                item.getString("amount").take(40),
                item.getString("recipient").take(300),
                item.getString("asset").let { asset -> check(asset in setOf("NIGHT", "USDCx")); asset },
            )
        }
        return LinkedWalletState(
            sessionId = json.getString("sessionId").take(64),
            expiresAt = expectedExpiry,
            midnight = json.parseAsset("midnight", "midnight-mainnet"),
            cardano = json.parseAsset("cardano", "cardano-mainnet"),
            request = request,
        )
    }

    /**
     * Returns null when the chain object is absent or stale; "midnight" fills the night and dust
     * fields, and any other chain fills only usdcxUnits.
     */
    private fun JSONObject.parseAsset(chain: String, network: String): LinkedAssetState? {
        val value = optJSONObject(chain) ?: return null
        check(value.getString("network") == network)
        val account = value.getString("account")
        check(account.length in 20..300 && account.all { it.isLowerCase() || it.isDigit() || it == '_' })
        // The prefix and validator follow the chain: midnight needs "mn_addr1" and NIGHT
        // validation, and any other chain needs "addr1" and USDCx validation.
        check(account.startsWith(if (chain == "midnight") "mn_addr1" else "addr1") && WalletAddresses.valid(if (chain == "midnight") "NIGHT" else "USDCx", account))
        val midnight = if (chain == "midnight") LinkedAssetState(
            network = network,
            account = account,
            observedAt = value.getLong("observedAt"),
            nightUnits = value.parseAssetQuantity("nightUnits"),
            dustUnits = value.parseAssetQuantity("dustUnits"),
            dustCapacityUnits = value.parseAssetQuantity("dustCapacityUnits"),
        ) else null
        val cardano = if (chain != "midnight") LinkedAssetState(
            network = network,
            account = account,
            observedAt = value.getLong("observedAt"),
            usdcxUnits = value.parseAssetQuantity("usdcxUnits"),
        ) else null
        // Amounts can have 40 digits, which is more than a Long holds, so dust is compared as a
        // BigInteger; dust "5" with capacity "4" throws.
        check(
            chain != "midnight" ||
                BigInteger(midnight!!.dustUnits).compareTo(BigInteger(midnight.dustCapacityUnits)) <= 0,
        )
        // Stale observations are dropped rather than rejected
        return (midnight ?: cardano ?: gateError()).takeIf {
            LinkedWalletPolicy.fresh(it, System.currentTimeMillis())
        }
    }

    /**
     * The value must be a JSON string of 1 to 40 digits: the number 12 fails with "Invalid
     * amount", while "0012" passes.
     */
    private fun JSONObject.parseAssetQuantity(name: String): String =
        ((get(name) as? String) ?: error("Invalid amount"))
            .also { check(it.matches(Regex("[0-9]{1,40}"))) }

    private fun gateError(): Nothing = error("Check failed.")
}
