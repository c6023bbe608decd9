/*
 * The user's preferred preview, honoured only when no sensitive flag is set.
 */
package com.renvotro.midnightmessenger.privacy

enum class NotificationPreview { HIDDEN, SENDER_ONLY, CONTENT }
