package com.renvotro.midnightmessenger.signal

/**
 * One globe display target: a seed id, its member ids, a position (x, y, z) and a priority.
 */
class GlobeCluster(
    val seed: String,
    val members: List<String>,
    val x: Float,
    val y: Float,
    val z: Float,
    val priority: Int
) {
    val size: Int get() = members.size
    /**
     * A point exactly at z = 0 does not count as in front.
     */
    val front: Boolean get() = z > 0f
}
