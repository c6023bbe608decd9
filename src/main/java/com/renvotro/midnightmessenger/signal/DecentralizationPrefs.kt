package com.renvotro.midnightmessenger.signal

// Phone-local first-seen: the transition banner's date is the date the phone first observed the Elder Loft on standby.
// Stored in a tiny SharedPreferences so it survives re-checks, along with whether the banner was dismissed.
object DecentralizationPrefs {
  private const val PREFS = "decentralization"

  private fun prefs(context: android.content.Context) =
    context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

  /**
   * 0 marks "never recorded", so any stored value of 0 or below reads as null.
   */
  fun firstSeen(context: android.content.Context): Long? = prefs(context).getLong("standbyFirstSeen", 0L).let {
    if (it > 0) it else null
  }

  fun dismissed(context: android.content.Context): Boolean = prefs(context).getBoolean("bannerDismissed", false)

  /**
   * Record first-seen if not yet recorded and the Elder Loft is on standby; returns the current value. Idempotent
   * after first write — the same timestamp returned on every later re-observation.
   */
  fun record(context: android.content.Context, standbyNow: Boolean, now: Long = System.currentTimeMillis()): Long? {
    val existing = firstSeen(context)
    val resolved = Decentralization.firstSeen(
      stored = existing,
      standbyNow = standbyNow,
      now = now,
    )
    // Writes only on the first observation, so later calls never overwrite the stored date.
    // apply() saves in the background.
    if (resolved != null && existing == null) prefs(context).edit().putLong("standbyFirstSeen", resolved).apply()
    return resolved
  }

  /**
   * Nothing here clears the flag, so the banner stays dismissed through later standby periods.
   */
  fun dismiss(context: android.content.Context) { prefs(context).edit().putBoolean("bannerDismissed", true).apply() }
}
