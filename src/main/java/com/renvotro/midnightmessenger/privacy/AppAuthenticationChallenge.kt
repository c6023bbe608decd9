/*
 * Holds one authentication request: its purpose, issue time, revision and optional target
 * settings; toString hides every field.
 */
package com.renvotro.midnightmessenger.privacy

class AppAuthenticationChallenge internal constructor(
    val id: String,
    val purpose: AppAuthenticationPurpose,
    val issuedAt: Long,
    val revision: Long,
    val target: AppProtectionSettings? = null,
) {
    override fun toString(): String = "AppAuthenticationChallenge(redacted)"
}
