package com.renvotro.midnightmessenger.signal

/** One node of the canvas, at ([x], [y]); [phone] marks a phone node. */
class Node(val x: Float, val y: Float, val phone: Boolean)
