package com.renvotro.midnightmessenger.mesh

/**
 * Feeds the node from one transport: a new link is registered to its transport and reported to the lab and the node,
 * frames route to the node by link id, a drop forgets the link, and every change republishes the lab.
 */
internal class OfflineMeshStartTransportListener(private val transport: MeshTransport) : MeshTransport.Listener {
    override fun linkUp(link: String) {
        // The owner is registered before node.linkUp, so anything the node sends on the new link
        // during that call can find its transport.
        OfflineMesh.owner[link] = transport
        MeshLab.linkUp(System.currentTimeMillis(), link, transport.name)
        OfflineMesh.node?.linkUp(link, System.currentTimeMillis(), transport.rank)
        OfflineMesh.publish()
    }

    override fun frame(link: String, bytes: ByteArray) {
        // With no node, the frame is discarded but the lab is still republished.
        OfflineMesh.node?.onFrame(link, bytes, System.currentTimeMillis())
        OfflineMesh.publish()
    }

    override fun linkDown(link: String) {
        // The owner is removed first, so sends or closes the node issues for this link during
        // linkDown are dropped.
        OfflineMesh.owner.remove(link)
        MeshLab.linkDown(System.currentTimeMillis(), link)
        OfflineMesh.node?.linkDown(link)
        OfflineMesh.publish()
    }
}
