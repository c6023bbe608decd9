package com.renvotro.midnightmessenger.ui

/**
 * Pure, Android-free motion policy functions. All reduced-motion
 * truth is resolved here so every animation gate is unit-testable on the JVM
 * without a Compose runtime.
 *
 * Functions are intentionally trivial (clamp / compare); their
 * value is determinism and the explicit reduced-motion short-circuit.
 */
object MotionPolicy {

    /** Hard ceiling for any single non-decorative transition (ms). */
    const val MAX_MS = 250

    /** Above this item count, list entries settle without per-item intro. */
    const val LARGE_LIST = 100

    /**
     * Resolve whether motion must be suppressed.
     *
     * @param systemAnimatorScale the system animator duration scale
     *   (null when unread / unavailable).
     * @param appReduceMotion the app-level toggle (true forces reduced).
     * A system scale of 0 OR an enabled in-app toggle yields reduced motion.
     * A non-zero system scale with the app toggle off is NOT reduced.
     */
    fun reduced(systemAnimatorScale: Float?, appReduceMotion: Boolean): Boolean =
        appReduceMotion ||
            (systemAnimatorScale != null && !systemAnimatorScale.isNaN() && systemAnimatorScale <= 0f)

    /**
     * A tokenised duration clamped to [MAX_MS]; zero when motion is reduced.
     * A reduced-motion render is therefore a no-op (dwell 0).
     */
    fun durationMillis(tokenMillis: Int, reduced: Boolean): Int =
        if (reduced) 0 else tokenMillis.coerceIn(0, MAX_MS)

    /**
     * Press-scale factor: defaults to 0.97, clamped to [0.90, 1.00], and
     * pinned to 1.0 when reduced motion removes press feedback.
     */
    fun pressScale(pressed: Boolean, reduced: Boolean, pressedScale: Float = 0.97f): Float {
        // Both the unpressed and the reduced case return exactly 1f, so the caller's pressedScale
        // is ignored there.
        if (!pressed || reduced) return 1f
        // A caller-supplied scale is kept within [0.90, 1.00]. For example, 0.5f gives 0.90f, 1.2f
        // gives 1.00f, and the default 0.97f passes through unchanged.
        return pressedScale.coerceIn(0.90f, 1.00f)
    }

    /**
     * Slide direction from a known screen order:
     * forward (+1) toward higher order, backward (-1) toward lower, 0 for
     * same / unknown (no motion).
     */
    fun slideDirection(fromOrder: Int?, toOrder: Int?): Int =
        when {
            // A null order, which screenOrder returns for unmapped routes, means no slide rather
            // than a guessed direction.
            fromOrder == null || toOrder == null -> 0
            // Profile, settings, network, wallet, founder and operator all share order 5, so
            // moving between them gives 0.
            fromOrder == toOrder -> 0
            // For example, messages (0) to contacts (2) gives +1, and contacts back to messages
            // gives -1.
            toOrder > fromOrder -> 1
            else -> -1
        }

    /**
     * A stable, deliberate order for the signed-in destinations. Unknown or
     * unmapped routes return null so they fall back to a safe (no-slide) or
     * fade transition rather than a wrong directional slide.
     */
    fun screenOrder(screen: String): Int? = when (screen) {
        "messages" -> 0
        "phone" -> 1
        "contacts" -> 2
        "community" -> 3
        "you" -> 4
        "profile", "settings", "network", "wallet",
        "founder", "operator" -> 5
        "map" -> 6
        else -> null
    }

    /**
     * Whether a newly-arrived message row should use the enter intro.
     * Existing rows never animate; large backlogs settle immediately.
     */
    fun animateItemEntry(isNewSinceOpen: Boolean, listSize: Int, reduced: Boolean): Boolean =
        isNewSinceOpen && !reduced && listSize <= LARGE_LIST

    /** Earned-moment celebration gate: first unlock only, never reduced-motion. */
    fun celebrateUnlock(unlocked: Boolean, alreadyCelebrated: Boolean, reduced: Boolean): Boolean =
        unlocked && !alreadyCelebrated && !reduced
}
