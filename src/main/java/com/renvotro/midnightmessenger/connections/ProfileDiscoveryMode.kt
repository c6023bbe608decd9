/*
 * Four ways a profile can be exposed to discovery by others.
 */
package com.renvotro.midnightmessenger.connections

enum class ProfileDiscoveryMode { BROWSABLE, CRITERIA_ONLY, INVITE_ONLY, HYBRID }
