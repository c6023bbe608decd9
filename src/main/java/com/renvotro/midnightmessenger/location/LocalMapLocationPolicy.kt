/*
 * Decides whether a location fix is fit to show and whether a new fix should replace the one held.
 * It also picks the first zoom and centre of the map. shouldReplace checks both fixes with
 * isUsable first, and the starting centre is rounded to a 0.05-degree grid.
 */
package com.renvotro.midnightmessenger.location

object LocalMapLocationPolicy {
    /**
     * The age test is strict, so a fix exactly 30 000 ms old is already unusable.
     */
    const val MAX_AGE_MILLIS: Long = 30_000; const val INITIAL_CENTRE_DEGREES: Double = 0.05; const val MAX_INITIAL_ZOOM: Double = 11.0
    /**
     * Both times must come from the same elapsed clock; a fix stamped later than now is rejected.
     */
    fun isUsable(fix: LocalMapFix, nowElapsedMillis: Long): Boolean =
        fix.latitude.isFinite() && fix.latitude in -90.0..90.0 && fix.longitude.isFinite() && fix.longitude in -180.0..180.0 &&
            fix.accuracyMeters.isFinite() && fix.accuracyMeters > 0f && fix.accuracyMeters <= 100_000f && fix.capturedElapsedMillis >= 0 &&
            fix.capturedElapsedMillis <= nowElapsedMillis && nowElapsedMillis - fix.capturedElapsedMillis < MAX_AGE_MILLIS

    fun shouldReplace(previous: LocalMapFix?, next: LocalMapFix, nowElapsedMillis: Long): Boolean {
        if (!isUsable(next, nowElapsedMillis)) return false; if (previous == null || !isUsable(previous, nowElapsedMillis)) return true
        if (next.capturedElapsedMillis < previous.capturedElapsedMillis) return false
        // A change of permission kind always replaces. For example, previous 20 m and next 30 m
        // replaces, since 30 ≤ 20 × 1.5, but next 31 m must wait.
        if (next.approximatePermission != previous.approximatePermission || next.accuracyMeters <= previous.accuracyMeters * 1.5f) return true
        // A much less accurate fix of the same kind only replaces the previous one after 15 seconds.
        return next.capturedElapsedMillis - previous.capturedElapsedMillis >= 15_000
    }

    /**
     * Approximate fixes get 10, precise fixes within 2 000 m get 11, and others get 9.
     */
    fun initialZoom(fix: LocalMapFix): Double = if (fix.approximatePermission) 10.0 else if (fix.accuracyMeters <= 2_000f) 11.0 else 9.0
    /**
     * For example, 51.5234 / 0.05 = 1030.468 rounds to 1030, giving 51.5 up to floating-point
     * error.
     */
    private fun snap(value: Double): Double = Math.round(value / INITIAL_CENTRE_DEGREES) * INITIAL_CENTRE_DEGREES
    fun initialCentre(fix: LocalMapFix): Pair<Double, Double> = snap(fix.latitude).coerceIn(-90.0, 90.0) to snap(fix.longitude).coerceIn(-180.0, 180.0)
}
