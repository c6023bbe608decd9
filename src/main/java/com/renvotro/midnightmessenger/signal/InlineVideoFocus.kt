package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-scoped video focus — exactly one row may autoplay at a time.
 *
 * The state is a single id: the row that currently owns video focus, or
 * null when none does.
 */
object InlineVideoFocus {
  /**
   * Starts null, so no row autoplays until one claims focus.
   */
  private val current = MutableStateFlow<String?>(null)

  /** The id that currently owns video focus, or null. */
  val playing: StateFlow<String?> = current

  /**
   * Focus [id]. Claiming takes focus from whichever row held it.
   */
  fun claim(id: String) { current.value = id }

  /**
   * Relinquish [id] only if it is still the focused row — compare-and-set, so
   * a row releasing late can't clear focus another row already took.
   */
  fun release(id: String) { current.compareAndSet(id, null) }

  /**
   * Whether Data Saver is actively restricting this app's background data.
   * False when the service is missing or the lookup fails.
   */
  fun dataSaver(context: Context): Boolean = runCatching {
    // getSystemService may return null; any exception from the lookup also falls back to false via
    // runCatching.
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // Only ENABLED counts; WHITELISTED (this app exempted) and DISABLED both allow autoplay.
    cm != null && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
  }.getOrDefault(false)
}
