/*
 * Five readiness stages, from PROTOTYPE_COMPLETE to RELEASE_CANDIDATE, in declaration order.
 */
package com.renvotro.midnightmessenger.security

enum class ReadinessPhase {
    PROTOTYPE_COMPLETE,
    DEVICE_VALIDATION,
    SECURITY_REVIEW,
    PREPROD_PILOT,
    RELEASE_CANDIDATE,
}
