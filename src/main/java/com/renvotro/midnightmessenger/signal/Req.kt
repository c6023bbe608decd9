/*
 * Bundles a key, text, Compose Offset, gap, ai and alpha value.
 */
package com.renvotro.midnightmessenger.signal

/**
 * Plain class, not data class: equality compares identity, not fields.
 */
class Req(
    val key: String,
    val at: androidx.compose.ui.geometry.Offset,
    val gap: Float,
    val text: String,
    val ai: Int,
    val alpha: Float,
)
