package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * A frame carrying a mesh version newer than this node speaks. Kept distinct from a plain
 * [MeshFormatException] so callers can tell an unsupported version apart from a broken frame.
 */
class MeshUnsupportedException(message: String) : MeshFormatException(message)
