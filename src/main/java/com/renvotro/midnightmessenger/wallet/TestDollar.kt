package com.renvotro.midnightmessenger.wallet

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONObject

/**
 * tUSD-MS — the app's test-network "Dollar". The app reads the committed deployment
 * record from its assets ([ASSET]) and only uses it once it has been validated.
 */
object TestDollar {
    /** The committed deployment record in the app's assets. */
    private const val ASSET = "test-dollar.json"

    const val SYMBOL = "tUSD-MS"
    const val DECIMALS = 6 // a "cent" = 10_000 base units

    /** A validated deployment. */
    data class Deployment(val network: String, val contractAddress: String, val tokenId: String)

    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /**
     * Token id of the native token; a deployment may not claim it, and nightOnly reads the native
     * balance under this key.
     */
    private val NATIVE = "0".repeat(64)

    /** Single-entry cache keyed by network, so the asset is not re-read. */
    @Volatile
    private var cached: Pair<String, Deployment?>? = null

    /**
     * Parse + validate the asset. Network is inside the file (fail-closed on mismatch).
     */
    fun parse(json: String, network: String): Deployment? = runCatching {
        val o = JSONObject(json)
        val contract = o.optString("contractAddress")
        val token = o.optString("tokenId")
        // The return null calls sit inside runCatching's inline lambda, so they return from parse
        // itself. Malformed JSON throws and ends as null, and a missing field falls to a default
        // that fails its check.
        if (o.optInt("version") != 1) return null
        if (!o.optBoolean("deployed", false)) return null
        if (o.optString("network") != network) return null // fail-closed: wrong network
        // Only test networks are accepted, so a record naming any other network is rejected even
        // when it matches the requested one.
        if (network !in setOf("preview", "preprod")) return null
        if (!contract.matches(HEX64)) return null
        if (!token.matches(HEX64) || token == NATIVE) return null // all zeros = the native token
        if (o.optInt("decimals", -1) != DECIMALS || o.optString("symbol") != SYMBOL) return null
        Deployment(network, contract, token)
    }.getOrNull()

    /** The validated deployment for [network], or null. Reads the asset once per network. */
    fun deployment(context: Context, network: String = MidnightNetworkConfig.ACTIVE.id): Deployment? {
        // The field is read once so the check and the return use the same pair even if another
        // thread replaces it.
        val hit = cached
        if (hit != null && hit.first == network) return hit.second
        val json = runCatching {
            context.assets.open(ASSET).use { it.readBytes().decodeToString() }
        }.getOrNull()
        val parsed = json?.let { parse(it, network) }
        // A failed read or rejected record is cached as null too, so it is not retried until a
        // different network is asked for. Concurrent calls may read the asset twice, which only
        // repeats the same work.
        cached = network to parsed
        return parsed
    }

    /**
     * Balance for [key] in base units. null = there is no map (unknown, which is NOT zero);
     * a missing or malformed entry counts as zero.
     */
    private fun pick(key: String, map: JSONObject?): BigInteger? {
        map ?: return null
        val raw = map.optString(key, "")
        // Up to 40 digits, with no sign or decimal point. A negative or fractional entry becomes
        // zero rather than null, since the map itself was read.
        return if (raw.matches(Regex("^[0-9]{1,40}$"))) BigInteger(raw) else BigInteger.ZERO
    }

    /** Shielded and public (unshielded) balances for this token. */
    fun holdings(
        tokenId: String,
        shielded: JSONObject?,
        unshielded: JSONObject?,
    ): Holdings = Holdings(pick(tokenId, shielded), pick(tokenId, unshielded))

    /** Native-token balance from the public map; null = unknown. */
    fun nightOnly(unshielded: JSONObject?): BigInteger? {
        unshielded ?: return null
        val raw = unshielded.optString(NATIVE, "")
        return if (raw.matches(Regex("^[0-9]{1,40}$"))) BigInteger(raw) else BigInteger.ZERO
    }

    data class Holdings(val privateUnits: BigInteger?, val publicUnits: BigInteger?) {
        /** Null when neither side could be read — unknown is not zero. */
        val total: BigInteger? get() = if (privateUnits == null && publicUnits == null)
            /**
             * If only one side is known, the other counts as zero: private 5 with public null
             * totals 5.
             */
            null else (privateUnits ?: BigInteger.ZERO) + (publicUnits ?: BigInteger.ZERO)
    }

    /**
     * "5" or "12.5" → base units; null for anything invalid (classifies, never guesses):
     * more than 6 decimals, too many digits, non-numeric, zero.
     */
    fun parseAmount(text: String): BigInteger? = runCatching {
        val t = text.trim()
        // At most 9 whole digits and 6 decimals, with no sign or exponent. For example, "12.5"
        // gives 12_500_000 units, and the largest value stays below 10^15.
        if (!t.matches(Regex("^[0-9]{1,9}(\\.[0-9]{1,$DECIMALS})?$"))) return null
        val units = BigDecimal(t).movePointRight(DECIMALS)
            .toBigIntegerExact() // no sub-unit dust fits a valid amount
        // Zero inputs such as "0" or "0.000000" match the pattern and are rejected here.
        if (units.signum() <= 0) null else units
    }.getOrNull()

    /** Base units → trimmed decimal string. */
    fun format(units: BigInteger): String =
        BigDecimal(units).movePointLeft(DECIMALS).stripTrailingZeros()
            .let { if (it.scale() < 0) it.setScale(0) else it }.toPlainString()

    /** Builds the send command for the token in [deployment]. */
    fun sendCommand(
        deployment: Deployment,
        isPrivate: Boolean,
        to: String,
        units: BigInteger,
    ): JSONObject = JSONObject()
        .put("op", if (isPrivate) "sendShielded" else "sendUnshielded")
        .put("to", to.trim())
        .put("token", deployment.tokenId)
        .put("amount", units.toString())

    /**
     * Can [to] be the recipient of a send on [network]? shielded → shield-addr prefix;
     * public → the network's unshielded address form.
     */
    fun recipientFits(isPrivate: Boolean, to: String, network: MidnightNetworkConfig.Network): Boolean {
        val t = to.trim()
        return if (isPrivate) {
            // Only the shape is checked: bech32 characters after the network's separator, 40 to
            // 300 of them, with no checksum test.
            t.startsWith(network.shieldedPrefix) &&
                t.matches(Regex("^mn_shield-addr_${network.id}1[02-9ac-hj-np-z]{40,300}$"))
        } else {
            network.unshieldedAddress.matches(t)
        }
    }
}
