package com.renvotro.midnightmessenger.cherami

/**
 * CherAmI AI chattiness: a wire name, an output-token cap and a guide line.
 */
enum class CherAmiChattiness(val wire: String, val maxTokens: Int, val line: String) {
    QUIET("quiet", 60, "Reply in one short sentence."),
    BALANCED("balanced", 120, "Reply in one to three short sentences."),
    CHATTY("chatty", 200, "Reply in up to four sentences, warm and a little playful.");

    companion object {
        /**
         * A null or unknown wire name falls back to BALANCED instead of failing.
         */
        fun of(wire: String?): CherAmiChattiness =
            entries.firstOrNull { it.wire == wire } ?: BALANCED
    }
}
