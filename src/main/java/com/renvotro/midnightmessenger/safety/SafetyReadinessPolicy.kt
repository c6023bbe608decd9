/*
 * Grades readiness by counting contacts who accepted the role and had their notifications tested.
 */
package com.renvotro.midnightmessenger.safety

object SafetyReadinessPolicy {
    fun evaluate(contacts: List<TrustedContact>, reviewCurrent: Boolean): SafetyReadiness {
        val active = contacts.count { it.acceptedRole && it.notificationsTestedAt != null }
        return when {
            // Three active contacts with a review that is not current still only reach READY.
            active >= 3 && reviewCurrent -> SafetyReadiness.STRONG
            active >= 2 -> SafetyReadiness.READY
            active == 1 -> SafetyReadiness.LIMITED
            else -> SafetyReadiness.NOT_CONFIGURED
        }
    }
}
