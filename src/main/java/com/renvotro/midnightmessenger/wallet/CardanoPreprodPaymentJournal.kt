/*
 * Keeps an encrypted, size-capped journal of payment records keyed by wallet and hash. Every
 * public operation runs a full load, modify and save cycle under a process-wide monitor plus a
 * file lock. load decrypts and validates the whole file. save rewrites it through AtomicFile, then
 * reloads it to confirm that what was written reads back equal. A marker file, set to pending
 * before the first write and to written after it, lets load tell a never-written journal from one
 * that has vanished.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.InboxFieldCipher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

class CardanoPreprodPaymentJournal(
    private val file: AtomicFile,
    private val cipher: InboxFieldCipher,
) {
    /**
     * Keeps the journal under noBackupFilesDir, which Android auto-backup leaves out.
     */
    constructor(context: Context) : this(
        AtomicFile(File(context.noBackupFilesDir, "cardano-preprod-payments-v1.enc")),
        AndroidInboxCipher("midnight_select_cardano_preprod_payments_v1"),
    )

    fun list(wallet: String): List<CardanoPreprodPaymentRecord> = locked {
        load().filter { it.wallet == wallet }.toList()
    }

    fun add(record: CardanoPreprodPaymentRecord) = locked {
        // Only fresh records at stage REVIEWED and revision 0 are accepted, and an existing wallet
        // and hash pair fails the check below rather than being replaced.
        require(record.stage == PaymentStage.REVIEWED && record.revision == 0L)
        val current = load()
        check(current.size < MAX_RECORDS)
        check(current.none { it.wallet == record.wallet && it.hash == record.hash })
        save(current + record)
    }

    fun beginReview(requested: CardanoPreprodPaymentRecord): CardanoPreprodPaymentRecord = locked {
        require(requested.stage == PaymentStage.REVIEWED && requested.revision == 0L)
        val current = load().toMutableList()
        // A new pair is appended, while an existing one is replaced by renewReview's result on the
        // stored record; the returned record is what a later move must pass as expected.
        val index = current.indexOfFirst { it.wallet == requested.wallet && it.hash == requested.hash }
        val attempt = if (index < 0) {
            check(current.size < MAX_RECORDS)
            current += requested
            requested
        } else {
            current[index].renewReview(requested).also { current[index] = it }
        }
        save(current)
        attempt
    }

    fun move(
        expected: CardanoPreprodPaymentRecord,
        stage: PaymentStage,
        depth: Long = 0,
    ): CardanoPreprodPaymentRecord = locked {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.wallet == expected.wallet && it.hash == expected.hash }
        // The whole record is compared with ==, not just its key, so a caller holding an outdated
        // copy gets "Test payment changed" instead of overwriting a newer state.
        check(index >= 0 && current[index] == expected) { "Test payment changed" }
        val updated = expected.transition(stage, depth)
        current[index] = updated
        save(current)
        updated
    }

    fun recover(wallet: String): List<CardanoPreprodPaymentRecord> = locked {
        val current = load()
        val recovered = current.map {
            // Only this wallet's SUBMITTING records become UNCERTAIN; records of other wallets
            // pass through unchanged but are still saved if anything changed.
            if (it.wallet == wallet && it.stage == PaymentStage.SUBMITTING)
                it.transition(PaymentStage.UNCERTAIN)
            else it
        }
        // Skips the encrypt, write and verify cycle when no record changed.
        if (recovered != current) save(recovered)
        recovered.filter { it.wallet == wallet }
    }

    private fun load(): List<CardanoPreprodPaymentRecord> {
        // AtomicFile can leave a .bak copy during a write, so the journal counts as present if
        // either file exists.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            // With no journal on disk the marker must be absent or still pending; otherwise a
            // journal that was written has vanished, and this fails rather than reading it as empty.
            check(!marker.exists() || !marker.readBytes().contentEquals(byteArrayOf(1))) {
                "Test payment journal missing"
            }
            return emptyList()
        }
        // Once a journal file exists, the marker must exist too.
        check(marker.isFile) { "Test payment journal marker missing" }
        val encrypted = file.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before each append, so the buffer never grows past
                    // MAX_BYTES: with 1,045,000 bytes held, a read of 8,192 fails.
                    require(output.size() + read <= MAX_BYTES)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } finally {
                // Wipes the read buffer whether reading succeeds or fails.
                buffer.fill(0)
                output.reset()
            }
        }
        try {
            require(encrypted.size in 1..MAX_BYTES)
            val root = JSONObject(cipher.decrypt(encrypted))
            // version must parse as the integer 1 and network must equal preprod, otherwise the
            // load fails.
            require(root.get("version") == 1 && root.getString("network") == "preprod")
            val array = root.getJSONArray("records")
            require(array.length() <= MAX_RECORDS)
            // enumValueOf throws on an unknown stage name, so one bad record rejects the whole
            // file.
            val loaded = List(array.length()) { index ->
                array.getJSONObject(index).let { item ->
                    CardanoPreprodPaymentRecord(
                        wallet = item.getString("wallet"),
                        hash = item.getString("hash"),
                        recipient = item.getString("recipient"),
                        amount = item.getString("amount"),
                        fee = item.getString("fee"),
                        reviewedAt = item.getLong("reviewedAt"),
                        stage = enumValueOf<PaymentStage>(item.getString("stage")),
                        revision = item.getLong("revision"),
                        confirmations = item.getLong("confirmations"),
                    )
                }
            }
            // A repeated wallet and hash pair rejects the file, keeping the key unique for the
            // lookups in beginReview and move.
            require(loaded.map { it.wallet to it.hash }.distinct().size == loaded.size)
            return loaded
        } finally {
            encrypted.fill(0)
        }
    }

    private fun save(records: List<CardanoPreprodPaymentRecord>) {
        require(records.size <= MAX_RECORDS)
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("wallet", record.wallet)
                    .put("hash", record.hash)
                    .put("recipient", record.recipient)
                    .put("amount", record.amount)
                    .put("fee", record.fee)
                    .put("reviewedAt", record.reviewedAt)
                    .put("stage", record.stage.name)
                    .put("revision", record.revision)
                    .put("confirmations", record.confirmations),
            )
        }
        val plaintext = JSONObject()
            .put("version", 1)
            .put("network", "preprod")
            .put("records", array)
            .toString()
        val encrypted = cipher.encrypt(plaintext)
        try {
            require(encrypted.size in 1..MAX_BYTES)
            // The marker is created as pending and synced with its directory before the journal is
            // written, so a crash in between leaves a pending marker, which load treats like no
            // journal.
            if (!marker.exists()) {
                check(marker.createNewFile())
                FileOutputStream(marker).use { output ->
                    output.write(byteArrayOf(0))
                    output.fd.sync()
                }
                syncDirectory()
            }
            val stream = file.startWrite()
            try {
                stream.write(encrypted)
                file.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial write, leaving the previous journal in place
                // before the error is rethrown.
                file.failWrite(stream)
                throw error
            }
            // Syncs the directory so the committed journal is durable before the marker says
            // written.
            syncDirectory()
            // Once the journal is committed, the marker is switched from pending to written.
            if (!marker.readBytes().contentEquals(byteArrayOf(1))) {
                FileOutputStream(marker).use { output ->
                    output.write(byteArrayOf(1))
                    output.fd.sync()
                }
            }
            // Rereads the journal from disk and compares it with the list just saved.
            check(load() == records) { "Test journal commit not verified" }
        } finally {
            encrypted.fill(0)
        }
    }

    // Serializes access within the process and across processes via a file lock.
    private fun <T> locked(block: () -> T): T = synchronized(monitor) {
        val directory = file.baseFile.parentFile!!
        if (!directory.isDirectory) check(directory.mkdirs())
        // The monitor covers threads in this process, since FileChannel.lock throws
        // OverlappingFileLockException when the same JVM already holds the lock; the file lock
        // covers other processes.
        RandomAccessFile(file.baseFile.path + ".lock", "rw").use { lockFile ->
            lockFile.channel.use { it.lock().use { block() } }
        }
    }
    private fun syncDirectory() {
        val directory = file.baseFile.parentFile!!
        // Opening and fsyncing the directory makes created and renamed entries durable.
        val descriptor = Os.open(
            directory.absolutePath,
            OsConstants.O_RDONLY,
            0,
        )
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }


    // Present once a journal was written, so a vanished journal is detected instead of read as empty.
    private val marker = File(file.baseFile.path + ".initialized")
    /**
     * monitor lives in the companion, so every instance in the process shares one lock.
     */
    companion object { const val MAX_RECORDS = 1_000; private const val MAX_BYTES = 1_048_576; private val monitor = Any() }
}
