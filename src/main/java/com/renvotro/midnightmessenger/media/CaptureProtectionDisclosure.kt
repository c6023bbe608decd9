/*
 * Secure-window, saving and forwarding flags, plus a default warning that an outside camera can
 * still capture the screen.
 */
package com.renvotro.midnightmessenger.media

data class CaptureProtectionDisclosure(
    val androidSecureWindowEnabled: Boolean,
    val savingAllowed: Boolean,
    val forwardingAllowed: Boolean,
    val warning: String = "Screen protection reduces casual copying, but another camera can still capture what is displayed.",
)
