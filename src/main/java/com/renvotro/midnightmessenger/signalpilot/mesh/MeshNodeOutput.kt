package com.renvotro.midnightmessenger.signalpilot.mesh

/** Where the node's instructions go. */
interface MeshNodeOutput {
    /**
     * Sends one encoded frame on the named link.
     */
    fun send(link: String, frame: ByteArray)

    /** Closes the link. */
    fun close(link: String)

    fun deliver(envelope: MeshEnvelope)

    /** Observable runtime breadcrumb. Default no-op. */
    fun event(event: MeshEvent) {}
}
