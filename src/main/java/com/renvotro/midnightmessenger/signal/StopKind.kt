/*
 * Defines two kinds of stop, END and CELL, as a closed set of enum values.
 */
package com.renvotro.midnightmessenger.signal

internal enum class StopKind { END, CELL }
