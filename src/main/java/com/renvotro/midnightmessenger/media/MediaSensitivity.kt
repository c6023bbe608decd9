/*
 * Tags media as ordinary or adult-private; adult-private media is barred from public discovery.
 */
package com.renvotro.midnightmessenger.media

enum class MediaSensitivity {
    STANDARD,
    ADULT_PRIVATE,
}
