/*
 * Six privacy circles, from inner circle to community.
 */
package com.renvotro.midnightmessenger.connections

enum class PrivacyCircle {
    INNER_CIRCLE,
    FAMILY,
    FRIENDS,
    DATING,
    BUSINESS,
    COMMUNITY
}
