/*
 * Turns a base64 sender id into a voter display name.
 */
package com.renvotro.midnightmessenger.signal

// PollView's voter display-name lookup.
private object PollVoterNameRef : (String) -> String {
    /**
     * Uses the pollVoterName result first and falls back to SignalMessaging.displayNameOf when it
     * is null.
     */
    override fun invoke(senderB64: String): String = pollVoterName(senderB64) ?: SignalMessaging.displayNameOf(senderB64)
}
