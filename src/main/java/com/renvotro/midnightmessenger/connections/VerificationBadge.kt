/*
 * The four verification badges a profile can carry.
 */
package com.renvotro.midnightmessenger.connections

enum class VerificationBadge { VERIFIED_HUMAN, PHOTO_VERIFIED, GOVERNMENT_ID_VERIFIED, AGE_VERIFIED }
