/*
 * Identifies a saved message by conversation and message id; construction rejects any pair that
 * valid refuses, and toString hides both ids.
 */
package com.renvotro.midnightmessenger.data

data class SavedMessageRef(
    val conversationId: String,
    val messageId: String,
) {
    init {
        require(valid(conversationId, messageId))
    }

    override fun toString(): String = "SavedMessageRef(redacted)"

    companion object {
        fun valid(conversation: String, message: String): Boolean {
            // The pattern allows up to 19 digits, which is more than a Long holds, so toLongOrNull
            // also rejects values like 9999999999999999999; leading zeros and "carrier:0" never
            // match.
            if (conversation.matches(Regex("carrier:[1-9][0-9]{0,18}")) &&
                conversation.substringAfter(':').toLongOrNull() != null
            ) {
                // A local-sms prefix must be followed by a full UUID; such ids never fall through
                // to the carrier check.
                if (message.startsWith("local-sms:")) {
                    return message.matches(
                        Regex(
                            "local-sms:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                                "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
                        ),
                    )
                }
                return message.matches(Regex("carrier-(sms|mms):[1-9][0-9]{0,18}")) &&
                    message.substringAfter(':').toLongOrNull() != null
            }
            return false
        }
    }
}
