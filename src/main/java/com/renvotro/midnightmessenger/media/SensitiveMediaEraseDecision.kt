/*
 * Outcome of an erase gesture: keep the media or erase it.
 */
package com.renvotro.midnightmessenger.media

enum class SensitiveMediaEraseDecision { KEEP, ERASE }
