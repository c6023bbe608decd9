/*
 * Tracks whether a verification link is absent, current or due for refresh.
 */
package com.renvotro.midnightmessenger.proofs

enum class VerificationConnection { NOT_CONNECTED, CURRENT, NEEDS_REFRESH }
