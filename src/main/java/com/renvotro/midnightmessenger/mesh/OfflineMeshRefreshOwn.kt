package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshBlob
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshWire

/**
 * Seeds this device's own outgoing messages for forwarding. A text maps straight to an envelope; a photo/file maps to its
 * blob chunk envelopes, which are cached per blob id. The envelopes are built here, off the mesh handler; the node is then
 * seeded on the mesh handler. A row whose envelope or chunks cannot be built is skipped.
 */
internal suspend fun OfflineMesh.refreshOwnLoop() {
    val outgoing = SignalMessaging.meshOutgoing(app)
    // One timestamp for every expiry built in this round, so all rows are measured against the
    // same moment.
    val now = System.currentTimeMillis()
    val cap = OfflineMesh.lifetimeCapMs(app)
    val offeredHashes = HashMap<String, ByteArray>()
    val texts = ArrayList<Pair<Long, MeshEnvelope>>()
    for (row in outgoing) {
        val env = try {
            MeshEnvelope.create(row.body, row.peerIdentityKey, MeshWire.expiryFor(row.sentAt, row.expiresAt, now, cap))
        } catch (t: Throwable) {
            null
        } ?: continue
        // Keep the row's vaccine hash, if any, under the envelope's id.
        row.vaccineHash?.let { offeredHashes[env.idHex] = it }
        texts.add(row.sentAt to env)
    }
    val blobUnits = ArrayList<List<MeshEnvelope>>()
    // Rows with a blob id also got a text envelope in the loop above; here they add their chunk
    // envelopes too.
    for (row in outgoing.filter { it.blobId != null }) {
        val blobId = row.blobId!!
        // Chunk-encrypt once per blob and cache the chunk list. A throw leaves the blob out of this round, so a next
        // refresh retries it; the cache is cleared once it holds 8 blobs.
        val unit = OfflineMesh.blobChunks[blobId] ?: SignalMessaging.meshBlob(app, blobId)?.let {
            try {
                MeshBlob.chunks(it, row.peerIdentityKey, MeshWire.expiryFor(row.sentAt, row.expiresAt, now, cap))
            } catch (t: Throwable) {
                null
            }
        }?.also {
            // The whole cache is dropped, not just one entry, so every other blob is
            // chunk-encrypted again on a later refresh.
            if (OfflineMesh.blobChunks.size >= 8) OfflineMesh.blobChunks.clear()
            OfflineMesh.blobChunks[blobId] = it
        }
        unit?.let { blobUnits.add(it) }
    }
    OfflineMesh.handler.post {
        // The time is read again because the post may run after the build. Texts come first, then
        // all blob chunks.
        OfflineMesh.node?.setOwn(texts.map { it.second } + blobUnits.flatten(), System.currentTimeMillis(), offeredHashes)
        // Remember each seeded text's short id by its sent time; the map is cleared once it passes 500 entries.
        texts.forEach { (sentAt, env) -> OfflineMesh.ownBySentAt[sentAt] = OfflineMesh.short_(env.idHex) }
        // The check runs after this round's inserts, so a clear also drops the ids just stored.
        if (OfflineMesh.ownBySentAt.size > 500) OfflineMesh.ownBySentAt.clear()
        MeshLab.ownOffered(System.currentTimeMillis(), texts.map { OfflineMesh.short_(it.second.idHex) })
        OfflineMesh.publish()
    }
}
