/*
 * Gives the reason for an authentication request, UNLOCK or SETTINGS.
 */
package com.renvotro.midnightmessenger.privacy

enum class AppAuthenticationPurpose {
    UNLOCK,
    SETTINGS,
}
