package com.renvotro.midnightmessenger.signal

// A point in the Cell Signal Node field; pinned by default when its priority is 1 or lower.
internal class DeclutterPoint(
  val id: String,
  val x: Float,
  val y: Float,
  val z: Float,
  val priority: Int,
  val pinned: Boolean = priority <= 1,
)
