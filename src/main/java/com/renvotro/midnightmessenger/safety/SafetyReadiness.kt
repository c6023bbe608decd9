/*
 * Readiness levels, declared from weakest to strongest, as SafetyReadinessPolicy assigns them.
 */
package com.renvotro.midnightmessenger.safety

enum class SafetyReadiness { NOT_CONFIGURED, LIMITED, READY, STRONG }
