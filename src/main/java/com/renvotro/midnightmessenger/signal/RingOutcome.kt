/*
 * The four results a ring attempt can end with.
 */
package com.renvotro.midnightmessenger.signal

enum class RingOutcome { ASKED, FAILED, TIMED_OUT, BLOCKED }
