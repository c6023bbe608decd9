/*
 * Plain holder of an id, an emoji, a mine flag, a lane value and an optional reaction string.
 */
package com.renvotro.midnightmessenger.signal

internal class Floating(val id: Long, val emoji: String, val mine: Boolean, val lane: Float, val reaction: String?)
