package com.renvotro.midnightmessenger.signalpilot

// Green "verified" trust badges. Each entry names a "yes"-valued trust field
// (VerifiedFacts.BADGE_FIELDS) that a card shows once the account holds a
// trusted statement for it (VerifiedFacts.trusted): confirmed adult,
// ID-verified, photo-verified.

/** Badge identity = the trust-value field it derives from; id is the
 *  stable wire key. */
enum class VerificationBadges(val id: String, val field: String) {
    AGE_18("age18", "badge.age18"),
    ID("id", "badge.id"),
    PHOTO("photo", "badge.photo");

    companion object {
        /** Lowest trust tier that implies every badge. */
        const val TIER_GIVES_ALL = 6
        private const val MAX_TIER = 10

        /**
         * The badges a card shows, derived from already-trusted fact values (from
         * [VerifiedFacts.fromCard]) or a high enough trust tier. `trustedFacts[f]
         * == BADGE_VALUE` stands alone as the badge signal; a tier in
         * TIER_GIVES_ALL..MAX_TIER grants all of them. Stable order
         * ([VerificationBadges.entries] order).
         */
        fun of(trustedTier: Int?, trustedFacts: Map<String, String>): List<VerificationBadges> {
            // A tier above MAX_TIER or below TIER_GIVES_ALL (e.g. 11 or 5) grants nothing by
            // itself, so badges then come only from trusted facts.
            val all = trustedTier != null && trustedTier in TIER_GIVES_ALL..MAX_TIER
            // Filtering entries keeps enum declaration order, whatever order the facts map has.
            return entries.filter {
                all || trustedFacts[it.field] == VerifiedFacts.BADGE_VALUE
            }
        }
    }
}
