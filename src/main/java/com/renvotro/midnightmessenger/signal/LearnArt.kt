/*
 * Declares a closed set of four LearnArt values, visible only within this module.
 */
package com.renvotro.midnightmessenger.signal

internal enum class LearnArt { HIDES, MIDNIGHT, MESH, PASSPORT }
