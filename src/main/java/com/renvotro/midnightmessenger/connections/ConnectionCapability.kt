/*
 * Kinds of interaction that a connection can be granted, including proximity.
 */
package com.renvotro.midnightmessenger.connections

enum class ConnectionCapability {
    MESSAGE,
    PROTECTED_IMAGE,
    PROTECTED_VIDEO,
    VOICE_CALL,
    LIVE_VIDEO,
    GROUP_LIVE_VIDEO,
    PROXIMITY_WITHIN_1000_FEET,
}
