package com.renvotro.midnightmessenger.wallet

import android.content.Context

// Remembers addresses the user has paid. Each address is stored only as a
// truncated one-way hash (never the cleartext address) in a file excluded
// from backups, keeping the newest LIMIT entries.
object PaidAddressMemory {
    private const val FILE = "private-ai-paid-v1"
    private const val LIMIT = 200

    private fun file(context: Context) = java.io.File(context.noBackupFilesDir, FILE)
    /**
     * Trimming makes padded copies of an address match; the first 16 digest bytes give 32 hex
     * characters.
     */
    private fun hash(address: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest("midnight-select-paid-v1:${address.trim()}".toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }

    // null = memory unreadable.
    @Synchronized
    fun paidBefore(context: Context, address: String): Boolean? {
        // A missing file counts as no payments and gives false; only a failed read gives null.
        val lines = runCatching { file(context).takeIf { it.exists() }?.readLines() ?: emptyList() }
            .getOrNull() ?: return null
        return lines.contains(hash(address))
    }

    @Synchronized
    fun record(context: Context, address: String) {
        // Read and write failures are dropped, so a failed record is silently lost.
        runCatching {
            val f = file(context)
            val lines = (if (f.exists()) f.readLines() else emptyList()).filter { it.isNotBlank() }
            val h = hash(address)
            // Inline lambda, so this returns from record and leaves a duplicate unwritten.
            if (h in lines) return
            // Past LIMIT the oldest hashes are dropped first.
            f.writeText((lines + h).takeLast(LIMIT).joinToString("\n"))
        }
    }

    // Positive NIGHT amounts of the outgoing entries among the first 50
    // activity entries.
    fun outgoingAmounts(activity: org.json.JSONArray?): List<java.math.BigInteger> =
        buildList {
            for (i in 0 until minOf(activity?.length() ?: 0, 50)) {
                val entry = activity?.optJSONObject(i) ?: continue
                // Negative values are outgoing and returned positive, so "-5" gives 5; missing or
                // non-integer values are skipped.
                entry.optString("night").toBigIntegerOrNull()
                    ?.takeIf { it.signum() < 0 }?.let { add(it.negate()) }
            }
        }
}
