/*
 * Lifecycle state of protected media; envelopes start ACTIVE unless given REVOKED.
 */
package com.renvotro.midnightmessenger.media

enum class ProtectedMediaState { ACTIVE, REVOKED }
