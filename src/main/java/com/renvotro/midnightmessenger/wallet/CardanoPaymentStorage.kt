/*
 * Keeps a payment history as an encrypted index file plus encrypted page files in a sibling
 * directory, each page holding up to 100 records and named by a random UUID. Every public call
 * takes the process monitor and the file lock, then loads and validates the whole index. Before
 * changing anything, a version 1 index is migrated; a change then stages a rewritten page under a
 * new id and commits by publishing the new index and deleting pages it no longer names. The index
 * stores each page's ciphertext SHA-256, so a page read checks that hash before decrypting. Every
 * write is read back and compared before the next step relies on it.
 */
package com.renvotro.midnightmessenger.wallet

import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.InboxFieldCipher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted payment history: an index of at most 10,000 entries that point at
 * encrypted pages of at most 100 records each. All work runs under a process
 * monitor and a file lock.
 */
internal class CardanoPaymentStorage(
    private val root: AtomicFile,
    private val cipher: InboxFieldCipher,
) {
    /**
     * Page files live here as <uuid>.enc; the version 2 index names each one and holds its hash.
     */
    private val directory = File(root.baseFile.path + ".pages-v2")
    /**
     * Byte copy of a version 1 index, written before migration; once it exists, load treats a
     * missing index as an error.
     */
    private val legacy = AtomicFile(File(root.baseFile.path + ".legacy-v1"))

    /**
     * The JVM monitor orders threads of this process, since an overlapping FileChannel lock from
     * the same JVM throws instead of waiting; the channel lock on the .lock file then excludes
     * other processes. Both are released when the use blocks close, including on exceptions.
     */
    private fun <T> locked(block: () -> T): T = synchronized(monitor) {
        val parent = root.baseFile.parentFile!!
        check(parent.isDirectory || parent.mkdirs())
        RandomAccessFile(root.baseFile.path + ".lock", "rw").use { file ->
            file.channel.use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    /**
     * AtomicFile keeps a .bak copy during a write and restores from it on read, so either file
     * counts as present.
     */
    private fun exists(file: AtomicFile): Boolean =
        file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()

    /**
     * Reads the whole file under a hard size cap: with a 512 KiB limit, a 600 KiB file fails once
     * the running total passes the cap, before the excess chunk is buffered. addExact turns an Int
     * overflow into an exception.
     */
    private fun bytes(file: AtomicFile, limit: Int): ByteArray =
        file.openRead().use { input ->
            val buffer = ByteArray(8 * 1024)
            val result = ByteArrayOutputStream()
            try {
                var total = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // A read into a non-empty buffer returns at least one byte or -1, so 0 is
                    // treated as an error instead of letting the loop spin.
                    check(count > 0)
                    total = Math.addExact(total, count)
                    check(total <= limit)
                    result.write(buffer, 0, count)
                }
                result.toByteArray()
            } finally {
                // Only the chunk buffer is wiped here; the caller owns and wipes the returned
                // array.
                java.util.Arrays.fill(buffer, 0)
            }
        }

    /**
     * Lowercase hex, 64 characters, the form the hex regex accepts for page hashes in the index.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }

    /**
     * When expected is given, the ciphertext hash must match before decryption is tried, so a page
     * replaced by another page encrypted with the same key is rejected.
     */
    private fun decode(file: AtomicFile, limit: Int, expected: String? = null): JSONObject {
        val encrypted = bytes(file, limit)
        return try {
            check(expected == null || digest(encrypted) == expected)
            JSONObject(cipher.decrypt(encrypted))
        } finally {
            java.util.Arrays.fill(encrypted, 0)
        }
    }

    /**
     * On failure, failWrite discards the partial temporary file and the exception propagates,
     * leaving the previous content in place.
     */
    private fun writeBytes(file: AtomicFile, data: ByteArray) {
        val stream = file.startWrite()
        try {
            stream.write(data)
            file.finishWrite(stream)
        } catch (failure: Exception) {
            file.failWrite(stream)
            throw failure
        }
        // Sync the parent directory so the renamed file is durable.
        val parent = checkNotNull(file.baseFile.parentFile)
        check(parent.isDirectory)
        val descriptor = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
        try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
    }

    /**
     * Returns the SHA-256 of the ciphertext as stored, verified by reading the file back, so the
     * caller can record it as the page hash. Oversized ciphertext fails before anything is
     * written.
     */
    private fun write(file: AtomicFile, value: JSONObject, limit: Int): String {
        val encrypted = cipher.encrypt(value.toString())
        try {
            check(encrypted.size <= limit)
            writeBytes(file, encrypted)
            val read = bytes(file, limit)
            try {
                check(encrypted.contentEquals(read))
                return digest(encrypted)
            } finally {
                java.util.Arrays.fill(read, 0)
            }
        } finally {
            java.util.Arrays.fill(encrypted, 0)
        }
    }

    /**
     * Throws on any missing field or unknown stage name, so one malformed record fails the whole
     * read instead of being skipped.
     */
    private fun record(r: JSONObject) = PaymentRecord(
        wallet = r.getString("wallet"),
        hash = r.getString("hash"),
        recipient = r.getString("recipient"),
        amount = r.getString("amount"),
        fee = r.getString("fee"),
        reviewedAt = r.getLong("reviewedAt"),
        stage = PaymentStage.valueOf(r.getString("stage")),
        revision = r.getLong("revision"),
        confirmations = r.getLong("confirmations"),
    )

    /**
     * Inverse of record; the keys must agree, because stage compares a page read back with the
     * rows it wrote.
     */
    private fun json(record: PaymentRecord) = JSONObject()
        .put("wallet", record.wallet)
        .put("hash", record.hash)
        .put("recipient", record.recipient)
        .put("amount", record.amount)
        .put("fee", record.fee)
        .put("reviewedAt", record.reviewedAt)
        .put("stage", record.stage.name)
        .put("revision", record.revision)
        .put("confirmations", record.confirmations)

    /**
     * Returns an empty state only when no index, page directory or legacy copy exists; otherwise a
     * missing index fails instead of silently starting over.
     */
    private fun load(): State {
        if (!exists(root)) {
            check(!directory.exists() && !exists(legacy)) { "Payment index missing" }
            return State(emptyList(), emptyMap())
        }
        val value = decode(root, MAX_INDEX_BYTES)
        // Version 1 stored up to 100 records inline. They become entries with an empty page id and
        // are kept in State.legacy, which tells writable to migrate before any change.
        if (value.getInt("version") == 1) {
            val values = value.getJSONArray("payments")
            check(values.length() <= PAGE_RECORDS)
            val records = (0 until values.length()).map { record(values.getJSONObject(it)) }
            check(records.map { it.wallet to it.hash }.distinct().size == records.size)
            return State(
                records.map { Entry(it.wallet, it.hash, it.reviewedAt, it.stage, "") },
                emptyMap(),
                records,
            )
        }
        check(value.getInt("version") == 2)
        val values = value.getJSONArray("entries")
        check(values.length() <= MAX_RECORDS)
        // Each entry must have a wallet of 36 lowercase hex digits and hyphens, a 64-digit hex
        // hash, a positive date and a UUID page id.
        val entries = (0 until values.length()).map {
            val item = values.getJSONObject(it)
            Entry(
                item.getString("wallet"), item.getString("hash"), item.getLong("date"),
                PaymentStage.valueOf(item.getString("stage")), item.getString("page"),
            ).also { entry ->
                check(walletId.matches(entry.wallet) && hex.matches(entry.hash) &&
                    entry.date > 0 && uuid.matches(entry.page))
            }
        }
        check(entries.map { it.key }.distinct().size == entries.size)
        // Every page named by an entry must be named by between 1 and 100 entries.
        check(entries.groupingBy { it.page }.eachCount().values.all { it in 1..PAGE_RECORDS })
        val hashes = value.getJSONObject("pages")
        val pages = hashes.keys().asSequence().associateWith { page ->
            hashes.getString(page).also { check(hex.matches(it)) }
        }
        // The hash map must name exactly the pages that entries point to, no more and no fewer, so
        // readPage always finds a hash.
        check(pages.keys == entries.map { it.page }.toSet())
        return State(entries, pages)
    }

    /**
     * The regex admits only lowercase hex and hyphens, so an id cannot contain a path separator.
     */
    private fun pageFile(id: String): AtomicFile {
        check(uuid.matches(id))
        return AtomicFile(File(directory, "$id.enc"))
    }

    /**
     * Cross-checks a page against the index: ciphertext hash, embedded id, and a one-to-one match
     * of records to this page's entries on wallet, hash, date and stage. Revision and
     * confirmations live only in the page.
     */
    private fun readPage(state: State, id: String): List<PaymentRecord> {
        // getValue throws if the index holds no hash for this id.
        val value = decode(pageFile(id), MAX_PAGE_BYTES, state.pages.getValue(id))
        check(value.getInt("version") == 2 && value.getString("id") == id)
        val values = value.getJSONArray("payments")
        check(values.length() in 1..PAGE_RECORDS)
        val records = (0 until values.length()).map { record(values.getJSONObject(it)) }
        val entries = state.entries.filter { it.page == id }.associateBy { it.key }
        check(records.size == entries.size && records.map { it.wallet to it.hash }.distinct().size == records.size)
        records.forEach { record -> check(entries[record.wallet to record.hash]?.matches(record) == true) }
        return records
    }

    /**
     * Serialises entries in list order. The state must have a null legacy, because loading a
     * version 2 index yields null there and the final equality compares it.
     */
    private fun publish(state: State) {
        val array = JSONArray()
        state.entries.forEach { entry ->
            array.put(JSONObject().put("wallet", entry.wallet).put("hash", entry.hash)
                .put("date", entry.date).put("stage", entry.stage.name).put("page", entry.page))
        }
        val pages = JSONObject()
        state.pages.forEach { (page, hash) -> pages.put(page, hash) }
        val value = JSONObject().put("version", 2).put("entries", array).put("pages", pages)
        write(root, value, MAX_INDEX_BYTES)
        // Read the written index back and require it to match the state.
        check(load() == state)
    }

    /**
     * Writes rows as a new page under a fresh UUID and returns a state where the old page's
     * entries are dropped, the new ones appended at the end, and the old hash swapped for the new
     * one. Nothing is published here: the old file stays until commit, and a page left by a crash
     * is swept by a later commit. With old null, all entries are kept.
     */
    private fun stage(state: State, old: String?, rows: List<PaymentRecord>): State {
        check(rows.size in 1..PAGE_RECORDS && (directory.isDirectory || directory.mkdirs()))
        val id = UUID.randomUUID().toString()
        val records = JSONArray().also { array -> rows.forEach { array.put(json(it)) } }
        val value = JSONObject().put("version", 2).put("id", id).put("payments", records)
        val hash = write(pageFile(id), value, MAX_PAGE_BYTES)
        val entries = state.entries.filterNot { it.page == old } +
            rows.map { Entry(it.wallet, it.hash, it.reviewedAt, it.stage, id) }
        val next = State(entries, state.pages.filterKeys { it != old } + (id to hash))
        // Proves the new file decrypts, hashes as recorded and holds exactly these rows in this
        // order.
        check(readPage(next, id) == rows)
        return next
    }

    /**
     * Returns a state that can be changed. A version 2 state passes through, with an empty index
     * published first if none exists. A version 1 index is byte-copied to the legacy file and its
     * records moved into one new page, which fits because version 1 held at most 100.
     */
    private fun writable(state: State): State {
        if (state.legacy == null) {
            if (!exists(root)) publish(state)
            return state
        }
        // A copy left by an earlier interrupted migration is reused; the check below then requires
        // it to match the live index.
        if (!exists(legacy)) {
            val source = bytes(root, MAX_PAGE_BYTES)
            try {
                writeBytes(legacy, source)
                val copy = bytes(legacy, MAX_PAGE_BYTES)
                try {
                    check(source.contentEquals(copy))
                } finally {
                    java.util.Arrays.fill(copy, 0)
                }
            } finally {
                java.util.Arrays.fill(source, 0)
            }
        }
        // The legacy copy must still match the live index before migrating.
        val live = bytes(root, MAX_PAGE_BYTES)
        val backup = bytes(legacy, MAX_PAGE_BYTES)
        try {
            check(live.contentEquals(backup)) { "Legacy payment generation changed" }
        } finally {
            java.util.Arrays.fill(live, 0)
            java.util.Arrays.fill(backup, 0)
        }
        var migrated = State(emptyList(), emptyMap())
        // An empty version 1 history migrates to an index with no entries and no pages.
        if (state.legacy.isNotEmpty()) migrated = stage(migrated, null, state.legacy)
        publish(migrated)
        return migrated
    }

    /**
     * Publishing first means the index on disk never names a deleted page; a crash after it only
     * leaves unreferenced files for the sweep.
     */
    private fun commit(state: State, next: State) {
        publish(next)
        (state.pages.keys - next.pages.keys).forEach { pageFile(it).delete() }
        // Delete page files that the published index does not reference.
        directory.listFiles()?.filter {
            it.name.endsWith(".enc") && uuid.matches(it.name.removeSuffix(".enc")) &&
                it.name.removeSuffix(".enc") !in next.pages
        }?.forEach { it.delete() }
    }

    private fun selected(state: State, wallet: String) = state.entries.filter { it.wallet == wallet }

    /**
     * Legacy states resolve from the in-memory list. Otherwise each distinct page is read and
     * verified once, however many entries point at it, and results follow the order of the given
     * entries.
     */
    private fun records(state: State, entries: List<Entry>): List<PaymentRecord> {
        state.legacy?.let { all ->
            val records = all.associateBy { it.wallet to it.hash }
            return entries.map { records.getValue(it.key) }
        }
        val pages = entries.map { it.page }.distinct().associateWith { page ->
            readPage(state, page).associateBy { it.wallet to it.hash }
        }
        return entries.map { pages.getValue(it.page).getValue(it.key) }
    }

    /**
     * Newest reviewedAt first; ties fall back to ascending hash, so the order is the same on every
     * call.
     */
    fun list(wallet: String): List<PaymentRecord> = locked {
        val state = load()
        records(state, selected(state, wallet))
            .sortedWith(compareByDescending<PaymentRecord> { it.reviewedAt }.thenBy { it.hash })
    }

    /**
     * Ten entries per page, sorted by index date then hash. For 25 matches the last page index is
     * 24 / 10 = 2, so a request for page 7 is clamped to 2, starts at entry 20 and returns 5. With
     * none, -1 / 10 truncates to 0. Only pages holding the returned entries are read. The total is
     * the filtered count; the attention count spans all of the wallet's entries.
     */
    fun page(wallet: String, filter: CardanoHistoryFilter, requested: Int): CardanoHistoryPage = locked {
        require(requested >= 0)
        val state = load()
        val selected = selected(state, wallet)
        val entries = selected.filter { CardanoPaymentHistory.includes(it.stage, filter) }
            .sortedWith(compareByDescending<Entry> { it.date }.thenBy { it.hash })
        val pages = (entries.size - 1) / 10
        val page = requested.coerceAtMost(maxOf(0, pages))
        val start = page * 10
        CardanoHistoryPage(
            records(state, entries.drop(start).take(10)),
            entries.size,
            selected.count { CardanoPaymentHistory.includes(it.stage, CardanoHistoryFilter.ATTENTION) },
            page,
            filter,
        )
    }

    /**
     * Idempotent on (wallet, hash): an existing entry returns the record without writing, but only
     * if the stored copy is identical; otherwise the check throws.
     */
    fun add(record: PaymentRecord): PaymentRecord = locked {
        require(record.stage == PaymentStage.REVIEWED && record.revision == 0L)
        val state = load()
        state.entries.firstOrNull { it.key == (record.wallet to record.hash) }
            ?.let {
                check(records(state, listOf(it)).single() == record)
                return@locked record
            }
        // The capacity counts entries of every wallet, not only this one.
        check(state.entries.size < MAX_RECORDS) {
            "Payment history capacity reached; records retained"
        }
        val next = writable(state)
        // The last entry belongs to the most recently staged page, because stage appends its rows.
        // If that page has fewer than 100 entries it is rewritten with the record appended;
        // otherwise a new page holds just this record.
        val last = next.entries.lastOrNull()?.page
        val existing = last?.takeIf { page -> next.entries.count { it.page == page } < PAGE_RECORDS }
        val rows = existing?.let { readPage(next, it) }.orEmpty()
        commit(next, stage(next, existing, rows + record))
        record
    }

    /**
     * A version 1 index is migrated before the lookup, even if the lookup then fails. The caller's
     * copy must equal the stored record in every field, so an update built on a stale copy fails,
     * and the whole page is rewritten under a new id.
     */
    fun move(reviewed: PaymentRecord, phase: PaymentStage, depth: Long): PaymentRecord = locked {
        val state = writable(load())
        val entry = checkNotNull(state.entries.firstOrNull { it.key == (reviewed.wallet to reviewed.hash) })
        val rows = readPage(state, entry.page)
        check(rows.any { it.wallet == reviewed.wallet && it.hash == reviewed.hash && it == reviewed }) {
            "Payment changed"
        }
        val updated = reviewed.transition(phase, depth)
        commit(state, stage(state, entry.page, rows.map { if (it == reviewed) updated else it }))
        updated
    }

    /**
     * Moves every SUBMITTING record of the wallet through transition to UNCERTAIN. If there are
     * none, nothing is written or migrated. Each affected page is staged against the running
     * result, so later pages see earlier replacements, and one commit publishes them all and
     * deletes the replaced pages.
     */
    private fun recoverInside(wallet: String) {
        val state = load()
        if (state.entries.none { it.wallet == wallet && it.stage == PaymentStage.SUBMITTING }) return
        val next = writable(state)
        var result = next
        next.entries.filter { it.wallet == wallet && it.stage == PaymentStage.SUBMITTING }
            .map { it.page }.distinct().forEach { page ->
                val rows = readPage(result, page).map {
                    if (it.wallet == wallet && it.stage == PaymentStage.SUBMITTING) {
                        it.transition(PaymentStage.UNCERTAIN)
                    } else it
                }
                result = stage(result, page, rows)
            }
        commit(next, result)
    }

    fun recoverPending(wallet: String) = locked { recoverInside(wallet) }
    /**
     * Reloads after recovery so the list reflects the rewritten pages.
     */
    fun recover(wallet: String): List<PaymentRecord> = locked {
        recoverInside(wallet)
        val state = load()
        records(state, selected(state, wallet))
            .sortedWith(compareByDescending<PaymentRecord> { it.reviewedAt }.thenBy { it.hash })
    }

    /**
     * Index row for one record; it repeats date and stage so sorting and filter counts need no
     * page decryption. key is the (wallet, hash) pair used for uniqueness.
     */
    internal data class Entry(
        val wallet: String,
        val hash: String,
        val date: Long,
        val stage: PaymentStage,
        val page: String,
    ) { val key = wallet to hash; fun matches(record: PaymentRecord) =
        wallet == record.wallet && hash == record.hash && date == record.reviewedAt && stage == record.stage
    }

    /**
     * pages maps page id to ciphertext hash. legacy is non-null only for a state loaded from a
     * version 1 index.
     */
    internal data class State(
        val entries: List<Entry>,
        val pages: Map<String, String>,
        val legacy: List<PaymentRecord>? = null,
    )

    companion object {
        /**
         * One monitor for all instances, so calls on different storages also wait for each other.
         */
        private val monitor = Any()
        private val uuid = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
        private val hex = Regex("[a-f0-9]{64}")
        private val walletId = Regex("[a-f0-9-]{36}")
        /**
         * Limit on entries across all wallets, enforced by load and add.
         */
        const val MAX_RECORDS = 10_000
        private const val PAGE_RECORDS = 100
        private const val MAX_PAGE_BYTES = 512 * 1024
        private const val MAX_INDEX_BYTES = 4 * 1024 * 1024
    }
}
