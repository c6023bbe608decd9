package com.renvotro.midnightmessenger.wallet

import java.util.Locale

/**
 * What may be typed into a test-network wallet, as pure, device-independent data. The verdict
 * set is closed and fails closed: anything not provably a valid address on the active test
 * network is rejected with a reason the user can act on, never silently accepted.
 */
object TestWalletAddresses {
    const val MAINNET = "That's a mainnet address. This wallet only works on the test network, so no real money can be sent."

    /** Verdicts of [check], each with a message for the user. */
    enum class Result(val message: String) {
        OK("OK"),
        MAINNET("That's a mainnet address. This wallet only works on the test network, so no real money can be sent."),
        WRONG_NETWORK("That address is for a different network than this wallet."),
        BAD_CHECKSUM("That address has a typo or is damaged (its checksum doesn't match)."),
        UNSUPPORTED("That isn't a supported test-network address."),
    }

    /**
     * Shape + checksum + network check. The bech32 checksum catches typos. Note a valid checksum
     * proves the string is well-formed, not that a wallet behind it exists.
     */
    fun check(chain: String, network: String, address: String): Result {
        // Only printable ASCII without spaces and at most 200 chars get past this, before any
        // prefix test.
        if (address.length > 200 || !address.all { it.code in 33..126 }) return Result.UNSUPPORTED
        // Mainnet prefixes win first regardless of the active network.
        if (address.startsWith("mn_addr1") || address.startsWith("addr1") || network == "mainnet") {
            // A network of "mainnet" also lands here, so even a test address is refused when the
            // active network is mainnet.
            return Result.MAINNET
        }
        return if (chain == "midnight") {
            val prefix = "mn_addr_$network"
            if (network !in setOf("preprod", "preview")) Result.UNSUPPORTED
            else when {
                // The "1" separator must follow the exact prefix, so mn_addr_preview1… is not
                // accepted when the network is preprod.
                !address.startsWith("${prefix}1") ->
                    // a different network's address is "wrong network", everything else is
                    // simply unsupported
                    if (address.startsWith("mn_addr_")) Result.WRONG_NETWORK else Result.UNSUPPORTED
                midnightPayload(prefix, address) -> Result.OK
                else -> Result.BAD_CHECKSUM
            }
        } else if (chain == "cardano") {
            when {
                network !in setOf("preprod", "preview") -> Result.UNSUPPORTED
                !address.startsWith("addr_test1") -> Result.UNSUPPORTED
                WalletAddresses.validCardanoTestnet(address) -> Result.OK
                else -> Result.BAD_CHECKSUM
            }
        } else Result.UNSUPPORTED
    }

    /**
     * Whether [address] is a valid lowercase bech32m string for [hrp] carrying exactly a 32-byte
     * payload; false on any malformation.
     */
    private fun midnightPayload(hrp: String, address: String): Boolean = runCatching {
        // Bech32 forbids mixed case, and only the lowercase form is accepted here.
        require(address == address.lowercase(Locale.ROOT))
        require(address.length in 20..200)
        // Skips the prefix and its "1" separator; the caller already checked that both are
        // present.
        val dataPart = address.substring(hrp.length + 1)
        val values = dataPart.map { ALPHABET.indexOf(it).also { i -> require(i >= 0) } }
        // More than 6 groups means there is data ahead of the 6-group checksum. Any character
        // outside ALPHABET aborts via require.
        require(values.size > 6 && polymod(hrp, values) == BECH32M)
        // 5-bit groups → bytes, requiring zero padding (strict convertbits).
        var bits = 0
        var acc = 0
        var bytes = 0
        for (v in values.dropLast(6)) {
            // The mask only bounds acc; the low bits still hold every unconsumed bit.
            acc = (acc shl 5) or v and 0xFFFF
            bits += 5
            while (bits >= 8) {
                bits -= 8
                bytes++
            }
        }
        // A 32-byte payload is 52 groups: 260 bits, which is 32 whole bytes plus 4 leftover bits
        // that must all be zero.
        require(bits < 5 && (acc shl (8 - bits)) and 0xFF == 0)
        bytes == 32
    }.getOrDefault(false)

    private const val ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val BECH32M = 0x2BC830A3
    private fun polymod(hrp: String, values: List<Int>): Int {
        val gen = intArrayOf(0x3B6A57B2, 0x26508E6D, 0x1EA119FA, 0x3D4233DD, 0x2A1462B3)
        var chk = 1
        fun step(v: Int) {
            val top = chk ushr 25
            chk = (chk and 0x1ffffff) shl 5 xor v
            for (i in 0..4) if ((top ushr i) and 1 != 0) chk = chk xor gen[i]
        }
        // The prefix enters the checksum as each char's high bits, a zero, then its low bits, so
        // an address moved to another prefix fails the checksum.
        for (c in hrp) step(c.code ushr 5)
        step(0)
        for (c in hrp) step(c.code and 31)
        for (v in values) step(v)
        return chk
    }

    /** Encodes a 32-byte payload as a bech32m mn_addr for [network]; the inverse of [check]'s midnight branch. */
    internal fun encodeMidnight(network: String, payload: ByteArray): String {
        require(payload.size == 32)
        val hrp = "mn_addr_$network"
        val five = ArrayList<Int>()
        var acc = 0
        var bits = 0
        for (b in payload) {
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                five += (acc ushr bits) and 31
            }
        }
        // 256 bits make 51 full groups plus 1 bit, left-aligned into a 52nd group with zero
        // padding, as midnightPayload requires.
        if (bits > 0) five += (acc shl (5 - bits)) and 31
        // Six zero groups stand in for the checksum while it is computed. The output is hrp, "1",
        // 52 data chars and 6 checksum chars.
        val values = five + List(6) { 0 }
        val mod = polymod(hrp, values) xor BECH32M
        // The 30-bit checksum is emitted as six 5-bit groups, most significant first.
        val checksum = (0..5).map { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (five + checksum).joinToString("") { ALPHABET[it].toString() }
    }
}
