/*
 * Holds a label, the integers w and h, and labelRes, which defaults to 0.
 */
package com.renvotro.midnightmessenger.signal

internal class Aspect(val label: String, val w: Int, val h: Int, val labelRes: Int = 0)
