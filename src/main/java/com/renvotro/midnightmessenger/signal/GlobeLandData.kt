/*
 * Land geometry: packed dot floats, coast line arrays, and a built-in flag.
 */
package com.renvotro.midnightmessenger.signal

internal class GlobeLandData(val dots: FloatArray, val coasts: List<FloatArray>, val builtIn: Boolean)
