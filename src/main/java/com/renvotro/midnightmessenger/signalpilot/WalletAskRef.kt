package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/** The pointer a wallet ask or reply carries in its body, so the bubble renders "You asked for
 *  their Cardano Preprod test wallet address" instead of opaque JSON. */
class WalletAskRef(val chain: String, val network: String, val address: String? = null) {
    /**
     * Whether this is a reply depends only on an address being present; fromJson turns an absent
     * or empty "a" into null, making it an ask.
     */
    val isReply get() = address != null

    fun label(outgoing: Boolean): String {
        val kind = "${WalletAsks.chainName(chain)} ${WalletAsks.networkName(network)} test wallet address"
        return when {
            !isReply && outgoing -> "\uD83D\uDCB3 You asked for their $kind"
            !isReply -> "\uD83D\uDCB3 Asks for your $kind"
            outgoing -> "\uD83D\uDCB3 You shared your $kind"
            else -> "\uD83D\uDCB3 Shared their $kind"
        }
    }

    /**
     * putOpt leaves out "a" when address is null, so an ask never carries the key.
     */
    fun toJson(): JSONObject = JSONObject().put("c", chain).put("n", network).putOpt("a", address)

    companion object {
        /** Strict by design: chain and network must be allowlisted, otherwise null. */
        fun fromJson(json: JSONObject): WalletAskRef? = runCatching {
            // getString throws on a missing key and require throws on a value outside the
            // allowlist; runCatching turns either into null.
            val chain = json.getString("c").also { require(it in ChatPayload.WALLET_CHAINS) }
            val network = json.getString("n").also { require(it in ChatPayload.WALLET_NETWORKS) }
            WalletAskRef(chain, network, json.optString("a").ifEmpty { null })
        }.getOrNull()
    }
}
