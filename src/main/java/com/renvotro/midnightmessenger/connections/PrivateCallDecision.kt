/*
 * Lists every outcome PrivateCallPolicy.evaluate can return: ALLOW, or the reason from the first
 * check that fails.
 */
package com.renvotro.midnightmessenger.connections

enum class PrivateCallDecision { ALLOW, SESSION_ENDED, PARTICIPANT_COUNT_INVALID, SESSION_BINDING_INVALID, WRONG_AUDIENCE, BLOCKED, REMOVED, EXPLICIT_JOIN_REQUIRED, CAPABILITY_CONSENT_REQUIRED, PROOF_REFRESH_REQUIRED, CONSENT_EXPIRED, RECORDING_CONSENT_REQUIRED }
