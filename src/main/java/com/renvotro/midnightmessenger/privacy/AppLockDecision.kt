/*
 * Result of AppLockPolicy.evaluate; lockdown yields LOCK before any other check.
 */
package com.renvotro.midnightmessenger.privacy

enum class AppLockDecision {
    STAY_UNLOCKED,
    LOCK,
    REQUIRE_SENSITIVE_AUTH,
}
