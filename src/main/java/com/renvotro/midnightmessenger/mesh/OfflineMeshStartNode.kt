package com.renvotro.midnightmessenger.mesh

import com.renvotro.midnightmessenger.signal.SignalMessaging

/**
 * Reads this device's own identity key and, if there is one, sets it on the mesh handler as the node's only hint key.
 */
internal suspend fun OfflineMesh.startNodeHintKeys() {
    val mine = SignalMessaging.meshIdentityKey(app) ?: return
    // Replaces the hint keys with one key. With no identity key, the node's keys stay as they
    // were.
    handler.post { node?.setHintKeys(listOf(mine)) }
}
