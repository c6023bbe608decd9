package com.renvotro.midnightmessenger.mesh

/**
 * send and close take the link ids this transport reported through Listener.linkUp.
 */
interface MeshTransport {
    interface Listener {
        fun linkUp(link: String)                 // link = opaque peer id
        fun linkDown(link: String)
        fun frame(link: String, bytes: ByteArray)
    }

    val name: String
    /** Higher means preferred when both radios can reach the same person. */
    val rank: Int get() = 0
    fun start(listener: Listener): Boolean       // false if the transport could not start
    fun stop()
    fun linkCount(): Int
    fun send(link: String, frame: ByteArray)
    fun close(link: String)
    fun scanning(): Boolean = false
    /**
     * No-op unless a transport overrides it.
     */
    fun tick(now: Long) {}
}
