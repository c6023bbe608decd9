package com.renvotro.midnightmessenger.carrier

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Private, encrypted holding area for MMS payloads (picked media, previews, transcoded output and
 * PDUs), one file per payload under no-backup storage, named by a random UUID.
 *
 * Each file has its own AES-256 key, wrapped by a Keystore key, and holds the payload in 64 KiB
 * records, each sealed with AES-GCM under its index, the last one marked as last, so records
 * cannot be reordered, swapped or cut off. Type and name are returned when staging; the callers
 * keep them, encrypted, with the rows that refer to the payload.
 */
class EncryptedMmsStagingStore(context: Context) {
    private val context = context.applicationContext
    private val directory = File(this.context.noBackupFilesDir, "mms-staging")
    private val keyCipher = AndroidInboxCipher("midnight_mms_staging_v1")

    internal fun stageBytes(bytes: ByteArray, mimeType: String, originalName: String): StagedMmsPayload =
        stage(bytes.inputStream(), bytes.size.toLong(), mimeType, originalName)

    /** Copies a picked document in, refusing one larger than maximumBytes. */
    internal fun stageUri(uri: Uri, maximumBytes: Long): StagedMmsPayload {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "attachment"
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException("Attachment is unavailable")
        return input.use { stage(it, maximumBytes, mimeType, name.take(255)) }
    }

    /** Stages a file this app wrote, which may be at most declaredSize bytes. */
    internal fun stageFile(file: File, declaredSize: Int, mimeType: String, originalName: String): StagedMmsPayload {
        require(file.length() in 1..declaredSize.toLong()) { "Staged file is empty or larger than declared" }
        return file.inputStream().use { stage(it, declaredSize.toLong(), mimeType, originalName) }
    }

    /** The payload's plaintext, if it is at most maximumBytes long. */
    fun readBytes(id: String, maximumBytes: Int): ByteArray {
        val output = object : ByteArrayOutputStream() {
            // The growing buffer is wiped as it is dropped, so no stray plaintext copy stays.
            fun wipe() = buf.fill(0)
        }
        try {
            open(id) { records -> records.copyTo(output, maximumBytes.toLong()) }
            return output.toByteArray()
        } finally {
            output.wipe()
        }
    }

    /** The whole payload, up to the largest size the store accepts. */
    fun read(id: String): ByteArray = readBytes(id, MAX_PAYLOAD_BYTES.toInt())

    /**
     * Decrypts the payload into a new private file (for media tools that need a path). The caller
     * deletes it; a failed export leaves no file behind.
     */
    fun exportToPrivateTemporaryFile(id: String, maximumBytes: Long, suffix: String): File {
        val target = File.createTempFile("mms-export-", suffix, context.noBackupFilesDir)
        try {
            target.outputStream().use { output -> open(id) { records -> records.copyTo(output, maximumBytes) } }
            return target
        } catch (error: Throwable) {
            target.delete()
            throw error
        }
    }

    /** Removes the payload; throws when its file exists but cannot be removed. */
    fun delete(id: String) {
        if (!deleteIfPresent(id)) throw IOException("Staged MMS payload could not be removed")
    }

    /** True once no payload is stored under id, whether it was removed now or was never there. */
    fun deleteIfPresent(id: String): Boolean {
        val file = fileFor(id)
        return !file.exists() || file.delete() || !file.exists()
    }

    private fun fileFor(id: String): File {
        require(runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)) { "Invalid staged payload id" }
        return File(directory, "$id.mms")
    }

    private fun stage(input: InputStream, maximumBytes: Long, mimeType: String, originalName: String): StagedMmsPayload {
        check(directory.isDirectory || directory.mkdirs()) { "MMS staging is unavailable" }
        val id = UUID.randomUUID().toString()
        val target = fileFor(id)
        val partial = File(directory, "$id.tmp")
        val key = ByteArray(32).also(random::nextBytes)
        try {
            var total = 0L
            DataOutputStream(partial.outputStream().buffered()).use { output ->
                val wrapped = keyCipher.encrypt(Base64.getEncoder().encodeToString(key))
                output.writeShort(wrapped.size)
                output.write(wrapped)
                // A record is written only once the next read shows whether it is the last.
                var pending = ByteArray(RECORD_BYTES)
                var pendingSize = fill(input, pending)
                var index = 0L
                while (true) {
                    total += pendingSize
                    require(total <= maximumBytes) { "Attachment is larger than allowed" }
                    val next = ByteArray(RECORD_BYTES)
                    val nextSize = if (pendingSize < RECORD_BYTES) 0 else fill(input, next)
                    writeRecord(output, key, index++, nextSize == 0, pending, pendingSize)
                    pending.fill(0)
                    if (nextSize == 0) break
                    pending = next
                    pendingSize = nextSize
                }
            }
            if (!partial.renameTo(target)) throw IOException("Staged MMS payload could not be stored")
            return StagedMmsPayload(id, target, mimeType, originalName, total)
        } catch (error: Throwable) {
            partial.delete()
            throw error
        } finally {
            key.fill(0)
        }
    }

    /** Opens a payload and hands over its records. */
    private fun <T> open(id: String, block: (Records) -> T): T {
        val file = fileFor(id)
        if (!file.isFile) throw FileNotFoundException("Staged MMS payload is unavailable")
        DataInputStream(file.inputStream().buffered()).use { input ->
            val wrapped = ByteArray(input.readUnsignedShort()).also(input::readFully)
            val key = Base64.getDecoder().decode(keyCipher.decrypt(wrapped))
            try {
                return block(Records(input, key))
            } finally {
                key.fill(0)
            }
        }
    }

    private inner class Records(private val input: DataInputStream, private val key: ByteArray) {
        fun copyTo(output: OutputStream, maximumBytes: Long) {
            var index = 0L
            var total = 0L
            while (true) {
                // The flag is authenticated, so a file cut after any record fails here.
                val last = input.readBoolean()
                val plain = readRecord(input, key, index++, last)
                total += plain.size
                try {
                    require(total <= maximumBytes) { "Staged MMS payload is larger than allowed" }
                    output.write(plain)
                } finally {
                    plain.fill(0)
                }
                if (last) return
            }
        }
    }

    // Reads until the buffer is full or the stream ends; returns how much was read.
    private fun fill(input: InputStream, buffer: ByteArray): Int {
        var size = 0
        while (size < buffer.size) {
            val read = input.read(buffer, size, buffer.size - size)
            if (read < 0) break
            size += read
        }
        return size
    }

    private fun writeRecord(output: DataOutputStream, key: ByteArray, index: Long, last: Boolean, plain: ByteArray, size: Int) {
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, index, last).doFinal(plain, 0, size)
        output.writeBoolean(last)
        output.writeInt(sealed.size)
        output.write(sealed)
    }

    private fun readRecord(input: DataInputStream, key: ByteArray, index: Long, last: Boolean): ByteArray {
        val size = input.readInt()
        if (size !in TAG_BYTES..RECORD_BYTES + TAG_BYTES) throw EOFException("Damaged staged MMS payload")
        val sealed = ByteArray(size).also(input::readFully)
        return cipher(Cipher.DECRYPT_MODE, key, index, last).doFinal(sealed)
    }

    // The key is used for this one file only, so the record index serves as the nonce.
    private fun cipher(mode: Int, key: ByteArray, index: Long, last: Boolean): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, ByteBuffer.allocate(12).putLong(4, index).array()))
            updateAAD(byteArrayOf(if (last) 1 else 0))
        }

    private companion object {
        const val RECORD_BYTES = 64 * 1024
        const val TAG_BYTES = 16
        const val MAX_PAYLOAD_BYTES = 50_000_000L
        val random = SecureRandom()
    }
}
