package com.renvotro.midnightmessenger.signalpilot

// Splits a roster into the members a sealed send covers and the members a plain identified
// send must cover.
object SealedGroupSplit {
    const val MULTI_SEALED_MAX = 50
    const val MULTI_SEALED_BYTES = 160 * 1024

    enum class Key(val wire: String) {
        CURRENT("current"),
        NONE("none"),
        REFUSED("refused"),
        OLDER_APP("olderApp"),
        LINKED_DEVICES("linkedDevices");

        companion object {
            /**
             * Unknown wire values fall back to NONE, so those members go identified rather than
             * sealed.
             */
            fun of(wire: String) = entries.firstOrNull { it.wire == wire } ?: NONE
        }
    }

    // The kinds of group send receipt.
    enum class Kind(val wire: String) {
        EMPTY("empty"),
        OFF("off"),
        NOT_OFFERED("notOffered"),
        ALL("all"),
        SOME("some"),
        NORMAL("normal"),
    }

    data class Receipt(val kind: Kind, val sealed: Int, val total: Int) {
        companion object {
            /**
             * Total 0 is EMPTY even if sealed is above 0. The sealed count is capped at total. For
             * example, of(3, 5) gives SOME with 3 of 5, and of(6, 5) gives ALL with 5 of 5.
             */
            fun of(sealed: Int, total: Int): Receipt = Receipt(
                when {
                    total == 0 -> Kind.EMPTY
                    sealed >= total -> Kind.ALL
                    sealed > 0 -> Kind.SOME
                    else -> Kind.NORMAL
                },
                sealed.coerceAtMost(total),
                total,
            )
        }
    }

    data class Split(
        // Members covered by the sealed send.
        val sealed: List<String>,
        // Members covered by the identified send.
        val identified: List<String>,
        // What "normal encrypted" honestly means for this send.
        val receipt: Receipt,
    )

    // Members other than [me] are deduplicated, keeping each one's first key. Only members with a
    // CURRENT key go sealed, and only when sealing is [enabled] and the relay offers it.
    fun split(
        enabled: Boolean,
        relayOffers: Boolean,
        me: String,
        members: List<Pair<String, Key>>,
    ): Split {
        val seen = LinkedHashSet<String>()
        /**
         * seen.add is false for repeats, so each member's first entry wins and roster order is
         * kept.
         */
        val others = members.filter { (accountId, _) -> accountId != me && seen.add(accountId) }
        val targets = others.map { it.first }
        if (targets.isEmpty()) return Split(emptyList(), emptyList(), Receipt(Kind.EMPTY, 0, 0))
        /**
         * When sealing is off or not offered, every member goes identified whatever their key.
         */
        if (!enabled) return Split(emptyList(), targets, Receipt(Kind.OFF, 0, targets.size))
        if (!relayOffers) return Split(emptyList(), targets, Receipt(Kind.NOT_OFFERED, 0, targets.size))
        /**
         * Every deduplicated member lands in exactly one of the two lists.
         */
        val (sealed, normal) = others.partition { it.second == Key.CURRENT }
        val receipt = Receipt.of(sealed.size, targets.size)
        return Split(sealed.map { it.first }, normal.map { it.first }, receipt)
    }
}
