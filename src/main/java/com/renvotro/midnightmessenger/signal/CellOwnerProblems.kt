package com.renvotro.midnightmessenger.signal

/**
 * Classifies a thrown cell-owner failure into a [Kind] and decides whether a raw reason code is
 * shown. Pure Kotlin (no android types) so the mapping is unit-testable.
 */
object CellOwnerProblems {
    enum class Kind {
        /** The cell channel is not available. */
        UNSUPPORTED,
        /** Too many codes were issued. */
        TOO_MANY_CODES,
        /** The relay rate-limited us. */
        RATE_LIMITED,
        /** The owner key is already registered. */
        KEY_TAKEN,
        /** The owner identity is missing on the relay. */
        KEY_NOT_SAVED,
        /** The issued-at time was stale (phone clock). */
        CLOCK,
        /** The relay refused the owner key or signature. */
        KEY_REFUSED,
        /** The relay could not be reached. */
        UNREACHABLE,
        /** An expected network or account state. */
        USUAL,
        /** Everything else. */
        OTHER,
    }

    private val KEY_REFUSED_CODES = setOf("bad_signature", "bad_owner_pub", "bad_owner_tag", "invalid_request")

    private val UNREACHABLE_CODES = setOf(
        "cell_relay_offline", "cell_relay_timeout", "cell_relay_busy",
        "http_502", "http_503", "http_504",
    )

    private val USUAL_CODES = setOf(
        "network_unavailable", "private_route_connecting", "account_unknown", "unauthorized",
        "not_registered", "signed_in_elsewhere",
    )

    /**
     * `status` is the HTTP status (0 counts as a usual failure); `code` is the machine code of
     * the failure. Codes are checked before status fallbacks.
     */
    fun kind(status: Int, code: String): Kind = when {
        // Codes are matched top to bottom, and the first match decides the kind.
        code == "too_many_codes" -> Kind.TOO_MANY_CODES
        code == "rate_limited" -> Kind.RATE_LIMITED
        // A 404 outranks every code below it, so a 404 carrying stale_issued_at is still
        // UNSUPPORTED.
        code == "not_found" || status == 404 -> Kind.UNSUPPORTED
        code == "owner_key_exists" -> Kind.KEY_TAKEN

        code == "owner_identity_missing" -> Kind.KEY_NOT_SAVED
        code == "stale_issued_at" -> Kind.CLOCK
        code in KEY_REFUSED_CODES -> Kind.KEY_REFUSED
        // These are pinned to OTHER before the status fallbacks, so a 502 carrying one of them is
        // not UNREACHABLE.
        code == "malformed_response" || code == "response_too_large" -> Kind.OTHER
        code in UNREACHABLE_CODES || status in 502..504 -> Kind.UNREACHABLE
        // Status 0 is tested after the unreachable codes, so cell_relay_offline with status 0
        // stays UNREACHABLE.
        code in USUAL_CODES || status == 0 -> Kind.USUAL
        // This is checked last, so a 429 whose code is in USUAL_CODES is USUAL, not RATE_LIMITED.
        status == 429 -> Kind.RATE_LIMITED
        else -> Kind.OTHER
    }

    /**
     * The raw code is shown only for KEY_TAKEN, KEY_NOT_SAVED, KEY_REFUSED, UNREACHABLE and OTHER.
     */
    fun showsCode(kind: Kind): Boolean =
        kind !in setOf(Kind.UNSUPPORTED, Kind.TOO_MANY_CODES, Kind.RATE_LIMITED, Kind.CLOCK, Kind.USUAL)
}
