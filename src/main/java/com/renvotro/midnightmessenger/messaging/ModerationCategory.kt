/*
 * Defines six fixed moderation categories, with no data or behavior attached.
 */
package com.renvotro.midnightmessenger.messaging

enum class ModerationCategory {
    SPAM,
    HARASSMENT,
    EXPLICIT_PUBLIC_MEDIA,
    IMPERSONATION,
    SCAM,
    OTHER
}
