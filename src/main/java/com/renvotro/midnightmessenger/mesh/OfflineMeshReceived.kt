package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshBlob
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshFormatException

/** Photo and file chunks addressed to this phone, until each blob is whole and verified. */
internal val receivedBlobs = MeshBlob.Assembler()

/**
 * An envelope for this phone: the account opens it (as a message from one of our chats) and
 * stores it. The Lab logs the opening and any delivery receipt for our own messages; a vaccine
 * secret inside lets the node tell other phones to drop their copies.
 */
internal suspend fun OfflineMesh.receivedEnvelope(e: MeshEnvelope) {
    val opened = SignalMessaging.meshReceived(app, e) ?: return
    val now = System.currentTimeMillis()
    MeshLab.opened(now, short_(e.idHex), opened.sentAt, opened.receiptsFor.size)
    handler.post {
        // ownBySentAt lives on the relay thread; a receipt for a message no longer tracked is
        // only counted above.
        opened.receiptsFor.forEach { sentAt -> ownBySentAt[sentAt]?.let { MeshLab.receiptFor(now, it) } }
        opened.vaccineSecret?.let { node?.vaccinate(e.idHex, it, System.currentTimeMillis()) }
    }
    // A receipt settles own messages, so the node's own set is rebuilt now.
    if (opened.receiptsFor.isNotEmpty()) refreshSoon()
}

/**
 * One chunk of a photo or file for this phone. When the last chunk lands and the content hash
 * verifies, the whole blob goes to the account under its attachment id; a malformed chunk is
 * dropped.
 */
internal suspend fun OfflineMesh.receivedBlob(e: MeshEnvelope) {
    val chunk = try {
        MeshBlob.parse(e)
    } catch (_: MeshFormatException) {
        return
    }
    val (attachmentId, blob) = synchronized(receivedBlobs) {
        receivedBlobs.add(chunk, System.currentTimeMillis())
    } ?: return
    SignalMessaging.meshBlobReceived(app, attachmentId, blob)
    MeshLab.note(System.currentTimeMillis(), "Received a ${blob.size} B attachment (${chunk.count} chunks)")
}
