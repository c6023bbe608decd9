package com.renvotro.midnightmessenger.signal

/** Picks made during onboarding. */
object SetupPicks {
  /**
   * Starts empty; read-only list, so updates replace the whole value.
   */
  var picked: List<String> = emptyList()
}
