/*
 * Defines four named outcome values for reporting a draft change.
 */
package com.renvotro.midnightmessenger.data

enum class DraftChange {
    APPLIED,
    CHANGED,
    UNAVAILABLE,
    FAILED,
}
