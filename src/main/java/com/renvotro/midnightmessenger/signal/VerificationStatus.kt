package com.renvotro.midnightmessenger.signal

import org.json.JSONObject

// What a helper answers when asked how a verification is going. The state is
// kept as the string it arrived as rather than enumerated here.
data class VerificationStatus(
    val state: String,
    /** Why a terminal state was reached, or null when it was not. */
    val failure: String?,
) {
    companion object {
        /**
         * Null text, text that is not JSON, or a blank state or one over 32 characters all give
         * null.
         */
        fun parse(text: String?): VerificationStatus? {
            if (text == null) return null
            val json = runCatching { JSONObject(text.trim()) }.getOrNull() ?: return null
            val state = json.optString("state")
            if (state.isBlank() || state.length > 32) return null
            // The failure is read again from the raw text, not from the parsed object.
            return VerificationStatus(state = state, failure = VerificationMachine.terminalFailure(text))
        }
    }
}
