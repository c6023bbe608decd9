package com.renvotro.midnightmessenger.wallet

/**
 * Strict, offline validation of receive addresses: a Midnight NIGHT address (bech32m,
 * HRP `mn_addr`, 32-byte payload) or a Cardano USDCx address (bech32, HRP `addr` or
 * `addr_test`, with a header byte carrying the address type and network id).
 *
 * This checks the address LOOKS right — it cannot tell whether anyone controls it; a
 * valid-but-unassigned address still passes.
 */
object WalletAddresses {

    // The exact Bech32 alphabet — no b, i, o or 1 (visual ambiguity).
    private const val ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /** True only for a self-consistent address of [asset] (`NIGHT` or `USDCx`); a USDCx
     *  address must be for network 1. */
    fun valid(asset: String, address: String): Boolean = validOnNetwork(asset, address, 1)

    /** [valid] for a USDCx address on network 0 (the Cardano test network). */
    internal fun validCardanoTestnet(address: String): Boolean = validOnNetwork("USDCx", address, 0)

    /**
     * Every failed require, and any other exception such as first() on an empty byte list, ends
     * here as false.
     */
    private fun validOnNetwork(asset: String, address: String, network: Int): Boolean = runCatching {
        require(asset in setOf("NIGHT", "USDCx"))

        require(address.length in 20..300) // no bech32 address is shorter or longer

        // Bech32 ignores case but PRODUCES lowercase; accept lowercase only.
        require(address == address.lowercase())

        val sep = address.lastIndexOf('1') // the LAST '1' separates HRP from data
        // sep > 0 keeps the HRP non-empty; sep + 7 < length leaves at least seven data characters,
        // the six-char checksum plus one.
        require(sep > 0 && sep + 7 < address.length)

        val hrp = address.substring(0, sep)
        require(hrp == if (asset == "NIGHT") "mn_addr" else if (network == 0) "addr_test" else "addr")

        val data = address.substring(sep + 1).map {
            val i = ALPHABET.indexOf(it)
            require(i >= 0)
            i
        }

        // Checksum over HRP-expand ++ data; NIGHT uses the bech32m residue, USDCx bech32's 1.
        var chk = 1
        fun step(v: Int) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in GENERATOR.indices) if ((top ushr i) and 1 != 0) chk = chk xor GENERATOR[i]
        }
        // HRP expansion: each char's code ushr 5, then a zero, then each code and 31; this order
        // is part of the checksum.
        for (c in hrp) step(c.code ushr 5)
        step(0)
        for (c in hrp) step(c.code and 31)
        data.forEach(::step)
        require(chk == if (asset == "NIGHT") 0x2bc830a3 else 1)

        // Strip the 6-char checksum and repack to bytes.
        val bytes = mutableListOf<Int>(); var acc = 0; var bits = 0
        for (v in data.dropLast(6)) {
            // acc holds at most 12 live bits (under 8 left over plus 5 new), so the 16-bit mask
            // drops nothing.
            acc = ((acc shl 5) or v) and 0xFFFF; bits += 5
            while (bits >= 8) { bits -= 8; bytes.add((acc ushr bits) and 0xFF) }
        }
        // Example: 32 bytes are 256 bits, carried in 52 groups (260 bits), so 4 zero pad bits
        // remain.
        require(bits < 5 && ((acc shl (8 - bits)) and 0xFF) == 0) // canonical padding only

        if (asset == "NIGHT") {
            require(bytes.size == 32)
        } else {
            // Header: address type in the high nibble, network id in the low nibble.
            val header = bytes.first() ushr 4
            require((bytes.first() and 0xf) == network && header in listOf(0, 1, 2, 3, 6, 7))
            // Example: 57 bytes are 456 bits in 92 groups; 29 bytes are 232 bits in 47 groups.
            require(bytes.size == (if (header <= 3) 57 else 29))
        }
        true
    }.getOrDefault(false)

    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
}
