package com.renvotro.midnightmessenger.signalpilot.mesh

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64

/**
 * Payloads moved as ordered chunks.
 *
 * A blob travels as ordinary mesh envelopes of kind 3, one envelope per chunk.
 *
 * Each chunk carries a 20-byte header at the start of the envelope body:
 *   blob_id [16] | index uint16 BE | count uint16 BE | data[*]
 *
 * [blob_id] is `SHA-256("midnight-select/mesh-blob/v1" || blob)[:16]` and is used for
 * end-to-end reassembly and verification.
 *
 * Bounds: a blob may span at most [MAX_CHUNKS] chunks ([MAX_BLOB] bytes). The assembler
 * additionally bounds the number of partially assembled blobs and their byte sum.
 */
object MeshBlob {

    /** Per-chunk data size; header plus data is 16 KiB. */
    const val CHUNK_DATA = 16364
    const val CHUNK_HEADER = 20
    /**
     * 193 chunks are needed because 192 × 16364 = 3,141,888 is short of MAX_BLOB (3,145,728),
     * while 193 × 16364 = 3,158,252 covers it.
     */
    const val MAX_CHUNKS = 193        // 193 × 16364 ≈ 3 MiB.
    const val MAX_BLOB = 3 * 1024 * 1024
    const val ID_BYTES = 16

    private val LABEL =
        "midnight-select/mesh-blob/v1".toByteArray(Charsets.UTF_8)

    fun idOf(blob: ByteArray): ByteArray =
        MeshWire.sha256(LABEL, blob).copyOf(ID_BYTES)

    /** The base64url attachment id of [blob]. */
    fun attachmentId(blob: ByteArray): String = b64(idOf(blob))

    fun b64(id: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(id)

    /**
     * Split [blob] into ordered chunk envelopes. Envelope ids are derived from the chunk body,
     * so identical chunks produce identical envelope ids.
     */
    fun chunks(
        blob: ByteArray,
        recipientIdentityKey: ByteArray,
        expiresAt: Long,
        maxHops: Int = 7,
    ): List<MeshEnvelope> {
        require(blob.isNotEmpty() && blob.size <= MAX_BLOB) { "blob size" }
        val id = idOf(blob)
        // Ceiling division, so a 16365-byte blob gives 2 chunks. The count never exceeds 193, so
        // it fits the uint16 field.
        val count = (blob.size + CHUNK_DATA - 1) / CHUNK_DATA
        val result = ArrayList<MeshEnvelope>(count)
        for (index in 0 until count) {
            val from = index * CHUNK_DATA
            val to = minOf(blob.size, from + CHUNK_DATA)
            val body = ByteBuffer.allocate(CHUNK_HEADER + to - from)
                .put(id)
                .putShort(index.toShort())
                .putShort(count.toShort())
                .put(blob, from, to - from)
                .array()
            // The id is derived from the body alone, so resending the same chunk reproduces the
            // same envelope id.
            val envelopeId = MeshWire.nonceFor(body)
            result.add(
                MeshEnvelope(
                    3,
                    1,
                    maxHops,
                    expiresAt,
                    envelopeId,
                    MeshWire.hint(recipientIdentityKey, envelopeId),
                    body,
                )
            )
        }
        return result
    }

    class Chunk(
        val blobId: ByteArray,
        val index: Int,
        val count: Int,
        val data: ByteArray,
    ) {
        /** Transport-local grouping key, private to this device's assembler. */
        val blobKey: String
            get() = MeshWire.hex(blobId)
    }

    @Throws(MeshFormatException::class)
    fun parse(envelope: MeshEnvelope): Chunk {
        if (envelope.kind != 3) throw MeshFormatException("kind")
        val body = envelope.body
        // A body must carry at least one data byte. chunks() never emits an empty chunk because it
        // rejects empty blobs.
        if (body.size <= CHUNK_HEADER) throw MeshFormatException("chunk")
        val buffer = ByteBuffer.wrap(body)
        val blobId = ByteArray(ID_BYTES).also { buffer.get(it) }
        // The mask reads index and count as unsigned 16-bit values.
        val index = buffer.short.toInt() and 0xFFFF
        val count = buffer.short.toInt() and 0xFFFF
        if (count !in 1..MAX_CHUNKS || index !in 0 until count) {
            throw MeshFormatException("chunk index")
        }
        // Every non-final chunk must be full size.
        if (index < count - 1 && body.size != CHUNK_HEADER + CHUNK_DATA) {
            throw MeshFormatException("chunk size")
        }
        // Data is copied out, so the chunk does not share the envelope body array.
        return Chunk(blobId, index, count, body.copyOfRange(CHUNK_HEADER, body.size))
    }

    /**
     * Reassembles blobs with hard memory ceilings. A completed, hash-verified blob is recorded
     * by id so a replayed last chunk cannot deliver the blob twice locally.
     */
    class Assembler(
        private val maxPending: Int = 8,
        private val maxBytes: Int = 12 * 1024 * 1024,
        private val maxAgeMs: Long = 6 * 60 * 60 * 1_000L,
    ) {
        private class Pending(val count: Int, val firstAt: Long) {
            val parts = arrayOfNulls<ByteArray>(count)
            var have = 0
            var bytes = 0
        }

        // Insertion-ordered so the oldest partial is the eviction victim.
        private val pending = LinkedHashMap<String, Pending>()
        private val done = LinkedHashSet<String>()

        fun pendingBytes(): Int = pending.values.sumOf { it.bytes }
        fun pendingBlobs(): Int = pending.size

        /** Discard all partially assembled blobs and completion memory. */
        @Synchronized
        fun clear() {
            pending.clear()
            done.clear()
        }

        /**
         * Feed one chunk. Returns `(attachmentId base64url, assembled blob)` when the final
         * chunk lands and the content hash verifies; `null` otherwise.
         */
        @Synchronized
        fun add(chunk: Chunk, now: Long): Pair<String, ByteArray>? {
            // Stale partials are dropped first, so their bytes do not count against maxBytes
            // below.
            pending.entries.removeAll { now - it.value.firstAt > maxAgeMs }
            val key = chunk.blobKey
            // Chunks of a blob already delivered are ignored until it falls out of done.
            if (key in done) return null

            val pending = pending[key] ?: run {
                // A new blob always gets a slot, even if that evicts the oldest partial.
                while (pending.size >= maxPending) pending.remove(pending.keys.first())
                Pending(chunk.count, now).also { pending[key] = it }
            }
            // A chunk whose count disagrees with the first chunk seen, or a duplicate index, is
            // dropped.
            if (pending.count != chunk.count || pending.parts[chunk.index] != null) return null
            // The ceiling applies to the sum over all partials, this chunk included. An over-limit
            // chunk is dropped without changing state.
            if (pendingBytes() + chunk.data.size > maxBytes) return null

            pending.parts[chunk.index] = chunk.data
            pending.have += 1
            pending.bytes += chunk.data.size
            if (pending.have < pending.count) return null

            // "this." is needed because the local named pending shadows the map. The entry is
            // removed before verification, so a blob that fails the hash is neither kept nor
            // recorded in done.
            this.pending.remove(key)
            val blob = ByteArrayOutputStream(pending.bytes).also { out ->
                pending.parts.forEach { out.write(it!!) }
            }.toByteArray()
            if (!idOf(blob).contentEquals(chunk.blobId)) return null
            done.add(key)
            // Completion memory is capped at 256 ids, and the oldest is forgotten first.
            if (done.size > 256) done.remove(done.first())
            return b64(chunk.blobId) to blob
        }

        /** Completion progress (have, count) per pending blob. */
        fun progress(): Map<String, Pair<Int, Int>> =
            pending.mapValues { (_, p) -> p.have to p.count }
    }

    /**
     * Files eligible for emergency local deletion: every `<blob_id>.bin` whose id is not in
     * [keep], returned as sorted ids.
     */
    fun emergencyRemovable(files: List<String>, keep: Set<String>): List<String> =
        files.mapNotNull { file ->
            file.takeIf { it.endsWith(".bin") }?.removeSuffix(".bin")?.takeIf { it.isNotEmpty() && it !in keep }
        }.sorted()
}
