package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEvent
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshNodeOutput

/**
 * The node's output, routed to the transport that owns each link. Delivered envelopes and node events go to [OfflineMesh].
 */
internal class OfflineMeshStartNodeOutput() : MeshNodeOutput {
    override fun send(link: String, frame: ByteArray) {
        // A link with no owner, such as one already dropped, has its frame discarded.
        OfflineMesh.owner[link]?.send(link, frame)
    }

    override fun close(link: String) {
        // Closing a link with no owner does nothing.
        OfflineMesh.owner[link]?.close(link)
    }

    override fun deliver(envelope: MeshEnvelope) = OfflineMesh.received(envelope)

    override fun event(event: MeshEvent) = OfflineMesh.lab(event)
}
