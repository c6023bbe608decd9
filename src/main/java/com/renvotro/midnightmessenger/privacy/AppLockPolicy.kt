/*
 * Maps an AppLockContext to a decision in a fixed order: lockdown locks, then sensitive actions
 * need authentication, then a 30-second background delay applies.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Duration

object AppLockPolicy {
    val backgroundDelay: Duration = Duration.ofSeconds(30)

    fun evaluate(context: AppLockContext): AppLockDecision {
        return when {
            context.privacyLockdownActive -> AppLockDecision.LOCK
            context.sensitiveActionRequested -> AppLockDecision.REQUIRE_SENSITIVE_AUTH
            // The boundary is inclusive: backgrounded at 10:00:00 and now 10:00:30 gives LOCK,
            // while 10:00:29 stays unlocked.
            context.backgroundedAt != null &&
                !context.now.isBefore(context.backgroundedAt.plus(backgroundDelay)) ->
                AppLockDecision.LOCK
            else -> AppLockDecision.STAY_UNLOCKED
        }
    }
}
