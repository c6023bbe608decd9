/*
 * Declares four TrickArt constants: PADDING, JITTER, COVER and MESH.
 */
package com.renvotro.midnightmessenger.signal

internal enum class TrickArt { PADDING, JITTER, COVER, MESH }
