package com.renvotro.midnightmessenger.signalpilot.mesh

/**
 * A mesh frame that cannot be parsed.
 */
open class MeshFormatException(message: String) : Exception(message)
