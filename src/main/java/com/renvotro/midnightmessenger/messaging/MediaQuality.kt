/*
 * Enumerates media quality levels, from DATA_SAVER up to ORIGINAL.
 */
package com.renvotro.midnightmessenger.messaging

enum class MediaQuality { DATA_SAVER, STANDARD, HD, ORIGINAL }
