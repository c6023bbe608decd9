package com.renvotro.midnightmessenger.carrier

object DraftImportPolicy {
    // Returns null when the merged draft would exceed 10,000 characters.
    fun merge(current: String, supplied: String, mode: DraftImportMode): String? {
        // A blank current draft is dropped, so no leading newline appears.
        val next = if (mode == DraftImportMode.APPEND && current.isNotBlank()) {
            "$current\n$supplied"
        } else {
            supplied
        }
        // The joining newline counts: 5,000 + 1 + 5,000 = 10,001, rejected.
        return next.takeIf { it.length <= 10_000 }
    }
}
