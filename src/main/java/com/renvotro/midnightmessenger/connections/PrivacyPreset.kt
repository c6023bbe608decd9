/*
 * Three privacy presets, ranging from open to maximum.
 */
package com.renvotro.midnightmessenger.connections

enum class PrivacyPreset {
    OPEN,
    BALANCED,
    MAXIMUM
}
