/*
 * Keeps each wallet envelope in its own `AtomicFile` named by UUID, plus an "active" pointer file
 * holding the selected UUID. `snapshot` reads the pointer, derives a revision digest from its
 * bytes and resolves the id only when it is a canonical UUID whose envelope reads back. `save`,
 * `readSelected` and `isSelected` take a previously reviewed snapshot, recompute it and refuse to
 * proceed if it differs. Every public operation synchronizes on one companion-level lock shared by
 * all instances in the process.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Active-pointer store with one envelope file per wallet.
 * Every selection operation first compares the current pointer snapshot with the caller's reviewed one.
 */
class CardanoVaultStore(private val directory: File) {
    /**
     * `noBackupFilesDir` is excluded from Android auto backup.
     */
    constructor(context: Context) : this(
        File(context.noBackupFilesDir, "standalone-cardano-v1"),
    )

    private val index = AtomicFile(File(directory, "active"))

    fun snapshot(): CardanoVaultIndex = synchronized(lock) {
        // A leftover ".bak" from an interrupted `AtomicFile` write still counts as a pointer; only
        // when neither file exists is the "empty" revision returned.
        if (!index.baseFile.exists() && !File(index.baseFile.path + ".bak").exists()) {
            return@synchronized CardanoVaultIndex("empty", null, false)
        }
        val bytes = index.openRead().use(::readBytesLimited)
        // Revision is the SHA-256 hex of the raw pointer bytes, so any change to the pointer
        // changes it.
        val revision = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // `id` becomes null when the pointer is not a canonical UUID or its envelope is missing,
        // unreadable or throws; such a pointer is then reported as damaged.
        val id = String(bytes, Charsets.US_ASCII).takeIf(::validId)?.takeIf {
            runCatching { WalletVaultFile(AtomicFile(File(directory, "$it.enc"))).read() != null }
                .getOrDefault(false)
        }
        CardanoVaultIndex(
            revision,
            id,
            id == null,
        )
    }

    fun save(
        reviewed: CardanoVaultIndex,
        id: String,
        envelope: ByteArray,
        recovery: Boolean,
    ) = synchronized(lock) {
        require(validId(id))
        WalletVaultEnvelope.validate(envelope)
        // Data-class equality compares `revision`, `id` and `damaged` together.
        check(snapshot() == reviewed) { "Wallet selection changed" }
        // Replacing a selection requires the `recovery` flag unless no pointer file existed.
        check(recovery || reviewed.revision == "empty") {
            "An existing wallet requires recovery review"
        }
        check(directory.exists() || directory.mkdirs())
        // Write the envelope first, then point the active index at it.
        WalletVaultFile(AtomicFile(File(directory, "$id.enc"))).create(envelope)
        val pointer = index.startWrite()
        try {
            pointer.write(id.toByteArray(Charsets.US_ASCII))
            index.finishWrite(pointer)
        } catch (error: Exception) {
            // `failWrite` discards the partial write, so the previous pointer stays in place.
            index.failWrite(pointer)
            throw error
        }
        // Reads both files back to confirm that the pointer and the envelope both landed.
        check(snapshot().id == id && envelope(id).contentEquals(envelope)) {
            "Wallet save could not be confirmed"
        }
    }

    internal fun envelope(id: String): ByteArray {
        require(validId(id))
        return WalletVaultFile(AtomicFile(File(directory, "$id.enc"))).read()
            ?: throw IllegalStateException("Required value was null.")
    }

    fun readSelected(reviewed: CardanoVaultIndex): ByteArray = synchronized(lock) {
        check(snapshot() == reviewed && !reviewed.damaged) { "Wallet selection changed" }
        envelope(reviewed.id ?: throw IllegalStateException("Required value was null."))
    }

    fun isSelected(reviewed: CardanoVaultIndex): Boolean = synchronized(lock) {
        snapshot() == reviewed && reviewed.id != null && !reviewed.damaged
    }

    private fun readBytesLimited(input: InputStream): ByteArray {
        // A canonical UUID string is 36 ASCII bytes, so 256 leaves room while bounding the read.
        val out = ByteArray(256)
        var count = 0
        while (count < out.size) {
            val read = input.read(out, count, out.size - count)
            // End of stream before the buffer fills returns exactly the bytes read.
            if (read < 0) return out.copyOf(count)
            count += read
        }
        // With the buffer full, one more read must hit end of stream, otherwise the pointer is
        // over 256 bytes and rejected.
        check(input.read() == -1) { "Invalid wallet index" }
        return out
    }

    companion object {
        private fun validId(id: String) = runCatching {
            // Requires an exact round trip, so uppercase or otherwise non-canonical forms fail
            // because `toString` yields lowercase.
            UUID.fromString(id).toString() == id
        }.getOrDefault(false)
        fun keyAlias(id: String): String {
            require(validId(id))
            return "midnight_select_cardano_$id"
        }

        /**
         * Lives in the companion, so one lock serializes every store instance, even those using
         * different directories.
         */
        private val lock = Any()
    }
}
