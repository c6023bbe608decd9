/*
 * Three routes to verification: certified ID, trusted organization or community.
 */
package com.renvotro.midnightmessenger.proofs

enum class VerificationPath { CERTIFIED_ID, TRUSTED_ORGANIZATION, COMMUNITY }
