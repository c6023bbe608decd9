/*
 * Allows exposing a link between two personas only when both ids are the same or explicit consent
 * is given.
 */
package com.renvotro.midnightmessenger.identity

object PersonaPrivacyPolicy {
    fun canExposeRelationship(first: PersonaId, second: PersonaId, explicitConsent: Boolean): Boolean {
        return first == second || explicitConsent
    }
}
