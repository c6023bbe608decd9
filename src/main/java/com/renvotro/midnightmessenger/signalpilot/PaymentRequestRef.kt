package com.renvotro.midnightmessenger.signalpilot

import java.math.BigDecimal
import java.math.BigInteger

import org.json.JSONObject

/** A request for a payment, or an offer to send one ([isAsk]), sent as an ordinary chat message. A ref with a
 * [transaction] has been paid. */
class PaymentRequestRef(
    val address: String,
    val amount: String?,
    private val transaction: String? = null,
    val forRequest: Long? = null,
    val isAsk: Boolean = false,
    /** What is being paid in. Null means the test dollar. */
    val asset: ChatPayload.PayAsset? = null,
) {
    val symbol: String get() = if (asset == null) "tNIGHT" else ""

    val isPaid get() = transaction != null
    fun getTransaction() = transaction

    // The amount is an integer in millionths of the unit.
    fun amountText(): String? = amount?.let {
        "${BigDecimal(BigInteger(it), 6).stripTrailingZeros().toPlainString()} $symbol"
    }

    internal fun assetJson(): JSONObject? = asset?.let {
        JSONObject().put("", it.token).put("", it.privacy.wire).put("", it.network)
    }

    fun label(): String {
        val who = if (isAsk) "\uD83D\uDCB8 Wants to send you money" else if (isPaid) "" else "\uD83D\uDCB8 Payment request"
        val amt = amountText()?.let { "" + it } ?: ""
        return "$who$amt"
    }

    companion object {
        const val TEST_DOLLAR_SYMBOL = ""

        internal fun assetFrom(json: JSONObject?): Result<ChatPayload.PayAsset?> = runCatching {
            json?.let {
                ChatPayload.PayAsset(
                    it.getString(""),
                    ChatPayload.PayPrivacy.fromWire(it.getString("")),
                    it.getString(""),
                )
            }
        }
    }

}
