package com.renvotro.midnightmessenger.ai

import java.math.BigDecimal
import java.math.BigInteger

/**
 * On-device plain-English explanation of a wallet send.
 *
 * **Deterministic rules — no model call.** Everything here is computed locally by reading the
 * transaction **as entered**: network from the address prefix, friendly recipient label, amount,
 * fee, first-send and larger-than-usual flags. It introduces **no trust decision**; it only
 * explains what the sender is about to confirm. [LABEL] is shown beside the output so it is
 * clearly flagged as this on-device helper.
 */
object PaymentExplainer {

    /** Tokens this wallet knows; anything else is "unknown". */
    val KNOWN_ASSETS = setOf("tNIGHT", "tDUST", "MSTD")

    /** Shown with every explanation so the source is never hidden — no AI model is used. */
    const val LABEL = "Explained on your phone with simple checks — not financial advice."

    data class Input(
        val amountBaseUnits: BigInteger,
        val decimals: Int,
        /** Asset/ticker exactly as entered, e.g. "tNIGHT". */
        val asset: String,
        val toAddress: String,
        /** Contact/member label for [toAddress] if the app knows one; null → address only. */
        val recipientName: String? = null,
        /** Address a peer asked the sender to be paid at in a chat, if any. */
        val chatRequestedAddress: String? = null,
        /** Pre-formatted fee text shown after "Fee: ". */
        val feeNote: String,
        /** This wallet's own past outgoing amounts (base units) for the larger-than-usual flag. */
        val pastOutgoing: List<BigInteger> = emptyList(),
        /** False if this wallet has never sent to [toAddress]; null when unknown. */
        val paidBefore: Boolean? = null,
    )

    enum class Network { TEST, MAIN, UNKNOWN }

    /** A non-blocking caution. The sender still chooses; nothing here prevents the send. */
    enum class Flag(val text: String) {
        FIRST_PAYMENT(
            "You haven't paid this address from this phone before. Check it's really theirs.",
        ),
        LARGER_THAN_USUAL(
            "This is much larger than your usual payments from this wallet.",
        ),
        UNKNOWN_ASSET(
            "This isn't a token this wallet knows. Make sure you know what you're sending.",
        ),
        NOT_CHAT_ADDRESS(
            "This isn't the address they asked to be paid at in your chat.",
        ),
        NOT_TEST_NETWORK(
            "This address isn't on the test network. This wallet only sends test tokens.",
        ),
    }

    data class Explanation(
        val summary: List<String>,
        val flags: List<Flag>,
    ) {
        /**
         * This is a getter, not a constructor property, so it is left out of equals and copy and
         * always equals LABEL.
         */
        val label: String
            get() = LABEL
    }

    fun explain(input: Input): Explanation {
        val amount = format(input.amountBaseUnits, input.decimals)
        // A blank or whitespace-only name is treated as no name, and the line shows the address
        // only.
        val recipient = input.recipientName?.trim()?.takeIf { it.isNotEmpty() }
        val network = network(input.toAddress)

        val summary = mutableListOf<String>()
        summary += "You're sending $amount ${input.asset}" +
            if (network == Network.TEST) " (test tokens with no real value)." else "."
        summary += "To: " + (recipient?.let { "$it · " } ?: "") + shorten(input.toAddress)
        summary += when (network) {
            Network.TEST -> {
                // Any test address without "_preprod1" is labelled Preview. The check is a
                // substring match, not a prefix match.
                val testNet = if (input.toAddress.trim().contains("_preprod1")) "Preprod" else "Preview"
                "Network: test network ($testNet). Nothing here is real money."
            }
            Network.MAIN -> "Network: main network."
            Network.UNKNOWN -> "Network: not recognized from the address."
        }
        summary += "Fee: ${input.feeNote}"
        summary += "Once sent it can't be undone." +
            if (network == Network.TEST) " Payments from this address are public on the test network." else ""

        val flags = mutableListOf<Flag>()
        // Only an explicit false raises the flag. Null (unknown history) stays silent.
        if (input.paidBefore == false) flags += Flag.FIRST_PAYMENT
        if (largerThanUsual(input.amountBaseUnits, input.pastOutgoing)) flags += Flag.LARGER_THAN_USUAL
        // Asset matching is exact, so a differently cased ticker counts as unknown.
        if (input.asset !in KNOWN_ASSETS) flags += Flag.UNKNOWN_ASSET
        val requested = input.chatRequestedAddress?.trim()
        // Both sides are trimmed and compared case-sensitively. A blank or absent chat request
        // never flags.
        if (!requested.isNullOrEmpty() && requested != input.toAddress.trim()) {
            flags += Flag.NOT_CHAT_ADDRESS
        }
        // UNKNOWN counts as not test, so an unrecognised address gets this flag as well as MAIN.
        if (network != Network.TEST) flags += Flag.NOT_TEST_NETWORK

        return Explanation(summary = summary, flags = flags)
    }

    /** Network from the Midnight address prefix. */
    fun network(address: String): Network {
        // Prefixes are matched case-sensitively after trimming. Anything else is UNKNOWN.
        val addr = address.trim()
        return when {
            addr.startsWith("mn_addr_preview1") || addr.startsWith("mn_shield-addr_preview1") ||
                addr.startsWith("mn_addr_preprod1") || addr.startsWith("mn_shield-addr_preprod1") ->
                Network.TEST
            addr.startsWith("mn_addr1") || addr.startsWith("mn_shield-addr1") -> Network.MAIN
            else -> Network.UNKNOWN
        }
    }

    /** Long addresses shortened for readability without hiding either end. */
    fun shorten(address: String): String {
        val addr = address.trim()
        // Up to 28 characters are shown unchanged. Longer ones become 20 + "…" + 6, which is 27
        // characters.
        return if (addr.length <= 28) addr else "${addr.take(20)}…${addr.takeLast(6)}"
    }

    /** Flag when this send is more than [MULTIPLE] × the median of this wallet's recent sends. */
    fun largerThanUsual(amount: BigInteger, past: List<BigInteger>): Boolean {
        // Only positive past amounts count, and at most the first MAX_HISTORY of them in list
        // order. Zeros and negatives never move the median.
        val nonZero = past.filter { it.signum() > 0 }.take(MAX_HISTORY)
        // With fewer than MIN_HISTORY usable sends, or a zero or negative amount, the flag is
        // never raised.
        if (nonZero.size < MIN_HISTORY || amount.signum() <= 0) return false
        // Odd count takes the middle value. Even count averages the two middle values, e.g. [1, 3,
        // 5, 7] gives 4, so anything above 12 is flagged.
        val median = nonZero.sorted().let { sorted ->
            val mid = sorted.size / 2
            if (sorted.size % 2 == 1) sorted[mid].toBigDecimal()
            else (sorted[mid - 1] + sorted[mid]).toBigDecimal().divide(2.toBigDecimal())
        }
        // The comparison is strict: with past [1, 2, 10] the median is 2, so 7 is flagged but
        // exactly 6 is not.
        return amount.toBigDecimal() > median * MULTIPLE.toBigDecimal()
    }

    /** Render base units as a human amount, e.g. 1_250_000 @ 6 → "1.25". */
    fun format(amount: BigInteger, decimals: Int): String =
        amount.toBigDecimal().movePointLeft(decimals.coerceAtLeast(0)).stripTrailingZeros().toPlainString()

    private const val MIN_HISTORY = 3
    private const val MAX_HISTORY = 50
    private const val MULTIPLE = 3L
}
