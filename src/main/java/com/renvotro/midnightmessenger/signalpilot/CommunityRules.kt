package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import java.util.Random
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Explicit community admission policy: how joiners get in, an optional
 * location restriction, an optional minimum age and an optional question.
 */
class CommunityRules(
    /** How joiners are admitted: [OPEN], [APPROVAL] (owner sees a request) or [INVITE]. */
    val join: String = APPROVAL,
    /** Location restriction, or null for no location requirement. */
    val area: Area? = null,
    /** Minimum age to join. Null = no minimum. */
    val minAge: Int? = null,
    /** A question joiners must answer, or null. */
    val question: String? = null,
) {
    /**
     * Both constructors enforce these checks, and fromJson catches any failure here and returns
     * the default rules instead.
     */
    init {
        require(join in JOIN_PATHS) { "unknown join path" }
        require(minAge == null || minAge in MIN_AGES) { "unsupported minimum age" }
        require(question == null || question.length <= 140)
        require(
            area == null ||
                (area.label.isNotBlank() && area.label.length <= 48 &&
                    area.radiusKm in 5..300 &&
                    abs(area.lat) <= 90.0 && abs(area.lon) <= 180.0),
        )
    }

    /**
     * A location restriction: a human label plus a radius.
     */
    class Area(val label: String, val lat: Double, val lon: Double, val radiusKm: Int) {
        /** "Brooklyn area" — never "near X", to avoid implying precision. */
        val name: String
            get() {
                val trimmed = label.trim()
                // Adds " area" only when the trimmed label doesn't already end with it,
                // case-insensitively: "Brooklyn" becomes "Brooklyn area", and "Bay Area" stays as
                // it is.
                return if (trimmed.endsWith("area", ignoreCase = true)) trimmed else "$trimmed area"
            }

        /** Great-circle distance in kilometres (haversine). */
        fun distanceKm(lat: Double, lon: Double): Double {
            val r = 6371.0
            val dLat = Math.toRadians(lat - this.lat)
            val dLon = Math.toRadians(lon - this.lon)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(this.lat)) * cos(Math.toRadians(lat)) *
                (sin(dLon / 2) * sin(dLon / 2))
            // Capping at 1.0 keeps asin defined when rounding pushes sqrt(a) slightly past 1 for
            // near-antipodal points, which would otherwise give NaN.
            return r * 2 * asin(min(1.0, sqrt(a)))
        }
    }

    fun toJson(): JSONObject =
        JSONObject()
            .put("join", join)
            .putOpt("area", area?.let {
                JSONObject().put("label", it.label).put("lat", it.lat).put("lon", it.lon).put("radiusKm", it.radiusKm)
            })
            .putOpt("minAge", minAge)
            .putOpt("question", question)

    /** Short labels describing the rules. */
    fun chips(): List<String> {
        val join = when (join) {
            OPEN -> "Open to join"
            INVITE -> "Invite code"
            else -> "Owner approves"
        }
        return listOfNotNull(join, area?.name, minAge?.let { "$it+" }, question?.let { "Answer a question" })
    }

    companion object {
        const val OPEN = "open"
        const val APPROVAL = "approval"
        const val INVITE = "invite"

        val JOIN_PATHS = listOf(OPEN, APPROVAL, INVITE)

        /** Offered minimums. "No minimum" is the absence of one, not a value here. */
        val MIN_AGES = listOf(13, 16, 18, 21)

        fun fromJson(json: JSONObject?): CommunityRules {
            if (json == null) return CommunityRules()
            // If any field fails to parse or validate, such as a missing lat or a radius outside
            // 5..300, the whole object falls back to default rules.
            return runCatching {
                // An unknown join value falls back to APPROVAL instead of failing.
                val join = json.optString("join", APPROVAL).let { if (it in JOIN_PATHS) it else APPROVAL }
                val area = json.optJSONObject("area")?.let {
                    Area(
                        label = it.getString("label").take(48),
                        lat = it.getDouble("lat"),
                        lon = it.getDouble("lon"),
                        radiusKm = it.getInt("radiusKm"),
                    )
                }
                // A stored age outside MIN_AGES reads as no minimum. A non-numeric value throws,
                // so the default rules are used.
                val minAge = if (json.has("minAge")) json.getInt("minAge").takeIf { it in MIN_AGES } else null
                // optString returns "" when the key is absent, so an absent or blank question
                // becomes null. The 48 and 140 character truncations keep init from rejecting long
                // stored text.
                val question = json.optString("question").ifBlank { null }?.take(140)
                CommunityRules(join, area, minAge, question)
            }.getOrElse { CommunityRules() }
        }

        /** Public-grid cell edge in degrees. */
        const val AREA_GRID_DEGREES = 0.25

        /**
         * The centre of the grid cell containing the given point, jittered
         * inside that cell.
         */
        fun publicAreaCentre(
            lat: Double,
            lon: Double,
            random: Random = SecureRandom(),
        ): Pair<Double, Double> {
            // Example: lat 40.7 gives floor(162.8) = 162, and 162 * 0.25 + 0.125 = 40.625.
            fun cell(value: Double) = floor(value / AREA_GRID_DEGREES) * AREA_GRID_DEGREES + AREA_GRID_DEGREES / 2
            // The shift stays within ±0.0625°, a quarter cell, so the jittered point never leaves
            // its cell.
            fun shift() = (random.nextDouble() - 0.5) * AREA_GRID_DEGREES / 2
            // An input lat of 90 falls in a cell centred at 90.125, so the result is clamped.
            val outLat = (cell(lat) + shift()).coerceIn(-90.0, 90.0)
            var outLon = cell(lon) + shift()
            // Wraps the longitude, so an input lon of 180 gives a cell at 180.125, which becomes
            // -179.875.
            if (outLon > 180.0) outLon -= 360.0
            if (outLon < -180.0) outLon += 360.0
            // Three decimals (~100 m).
            fun round(value: Double) = Math.round(value * 1000) / 1000.0
            return round(outLat) to round(outLon)
        }

        /** An invite code: the first 8 characters of a fresh recovery code. */
        fun newInviteCode(): String = RecoveryCode.generate().take(8)
    }
}
