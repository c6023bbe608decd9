/*
 * Checks that a sealed envelope handed to one phone crosses two in-memory links and is delivered
 * only to the phone holding the matching key. Each phone is a MeshNode whose output pushes frames
 * onto one shared queue, and run drains that queue by handing each frame to the node named by the
 * receiving link's first letter. Link a–b comes up and is drained before link b–c exists, so c can
 * only be reached through b. Timed tick rounds then follow.
 */
package com.renvotro.midnightmessenger.signalpilot.mesh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.ArrayDeque

/** The mesh router as OfflineMesh runs it (classic limits, outside protest mode), over links wired in memory. */
class MeshNodeTest {
    /**
     * Each entry is (receiving link, sending link, frame); the receiving name is the sending name
     * reversed, so a frame sent on "ab" arrives on b as "ba".
     */
    private val queue = ArrayDeque<Triple<String, String, ByteArray>>()
    private val nodes = HashMap<String, MeshNode>()
    private val delivered = HashMap<String, MutableList<MeshEnvelope>>()

    /** A phone named [name]; links are named "<from><to>". */
    private fun phone(name: String, key: ByteArray? = null): MeshNode {
        val node = MeshNode(object : MeshNodeOutput {
            override fun send(link: String, frame: ByteArray) { queue.add(Triple(link.reversed(), link, frame)) }
            override fun close(link: String) {}
            // A phone gets a map entry only once something is delivered to it, so a phone that
            // never receives one reads as null.
            override fun deliver(envelope: MeshEnvelope) { delivered.getOrPut(name) { mutableListOf() } += envelope }
        }, listOfNotNull(key), MeshNode.Limits.app(protest = false))
        nodes[name] = node
        return node
    }

    /**
     * Both ends come up, each under the name that starts with its own phone, which is what run
     * relies on to route frames.
     */
    private fun link(a: String, b: String, now: Long) {
        nodes.getValue(a).linkUp(a + b, now)
        nodes.getValue(b).linkUp(b + a, now)
    }

    private fun run(now: Long) {
        var steps = 0
        // The 10,000-step cap ends the drain if the nodes keep answering each other without end.
        while (queue.isNotEmpty() && steps++ < 10_000) {
            val (to, from, frame) = queue.poll()
            nodes.getValue(to.first().toString()).onFrame(to, frame, now)
        }
    }

    /** Job: an E2EE message reaches a phone two hops away through a phone that can't read it. */
    @Test fun messageCrossesTwoHops() {
        val carolKey = ByteArray(33) { (it + 1).toByte() }
        val a = phone("a"); phone("b"); phone("c", carolKey)
        val now = 1_800_000_000_000L
        val sealed = ByteArray(300) { it.toByte() }
        a.setOwn(listOf(MeshEnvelope.create(sealed, carolKey, MeshWire.expiryFor(now, null, now))), now)
        link("a", "b", now); run(now)
        link("b", "c", now + 1_000); run(now + 1_000)
        // Three rounds at 5, 10 and 15 seconds after now tick every node and drain the queue after
        // each tick.
        repeat(3) { i -> nodes.values.forEach { it.tick(now + 5_000L * (i + 1)) }; run(now + 5_000L * (i + 1)) }
        assertEquals(null, delivered["b"])
        val got = delivered["c"]!!.single()
        assertArrayEquals(sealed, got.body)
        // At least two hops, a to b and b to c.
        assertTrue(got.hops >= 2)
    }
}
