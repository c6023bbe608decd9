/*
 * Each option pairs display text with an idle time in milliseconds. IMMEDIATE uses 0, and
 * THIRTY_MINUTES, the longest, is 1,800,000.
 */
package com.renvotro.midnightmessenger.privacy

/**
 * How long an idle app may stay unlocked before it locks again.
 */
enum class AutoLockDelay(val label: String, val millis: Long) {
    IMMEDIATE("Immediately", 0L),
    THIRTY_SECONDS("After 30 seconds", 30_000L),
    ONE_MINUTE("After 1 minute", 60_000L),
    FIVE_MINUTES("After 5 minutes", 5 * 60_000L),
    TEN_MINUTES("After 10 minutes", 10 * 60_000L),
    FIFTEEN_MINUTES("After 15 minutes", 15 * 60_000L),
    THIRTY_MINUTES("After 30 minutes", 30 * 60_000L)
}
