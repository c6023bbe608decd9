package com.renvotro.midnightmessenger.signalpilot

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Approximate location areas. Positions snap to a fixed grid of cells roughly [GRID_KM] across, and
 * [fuzz] replaces a position with its cell's centre moved by a salt-keyed offset, so the exact
 * position is never exposed.
 */
object ApproximateArea {
    /** Latitude step (degrees) — 1.6 km at ≈ 111.32 km per degree of latitude. */
    const val LAT_STEP = 1.6 / 111.32
    const val GRID_KM = 1.6

    const val DISPLAY_RADIUS_KM = 1.85

    /** Minimum salt length (bytes) accepted by [fuzz]. */
    const val MIN_SALT_BYTES = 16

    data class Cell(val row: Long, val col: Long, val rowCentre: Double, val lonStep: Double)

    /**
     * The fuzzed centre for a position: its cell's centre plus an HMAC-derived offset of up to a
     * quarter step per axis. Deterministic for a given (cell, salt) pair, rounded to three decimals.
     *
     * @throws IllegalArgumentException if salt is under [MIN_SALT_BYTES] or the position is invalid.
     */
    fun fuzz(lat: Double, lon: Double, salt: ByteArray): AreaCircle {
        require(salt.size >= MIN_SALT_BYTES) { "salt too short" }
        // The HMAC input is the cell, so every position in a cell gets the same offset.
        val cell = cellOf(lat, lon)

        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        /**
         * The salt keys the HMAC and the cell is the input, so another salt gives an unrelated
         * offset for the same cell. Editing this string moves every fuzzed centre.
         */
        val hash = mac.doFinal("midnight-select-area-v1|${cell.row}|${cell.col}".toByteArray(Charsets.UTF_8))

        /**
         * fuzzUnit lies in [-0.5, 0.5), and times half a step this keeps the centre within a
         * quarter step of the row centre.
         */
        val fLat = (cell.rowCentre + fuzzUnit(hash, 0) * 0.5 * LAT_STEP).coerceIn(-90.0, 90.0)
        /**
         * The column centre comes from col rather than lon, so the result depends only on the cell
         * and the salt.
         */
        var fLon = -180.0 + (cell.col + 0.5) * cell.lonStep + fuzzUnit(hash, 4) * 0.5 * cell.lonStep
        /**
         * With lonStep capped at 360°, the centre plus offset can pass ±180, so it is wrapped
         * back.
         */
        while (fLon > 180.0) fLon -= 360.0
        while (fLon < -180.0) fLon += 360.0
        return AreaCircle(
            lat = AreaCircle.round3(fLat).coerceIn(-90.0, 90.0),
            lon = AreaCircle.round3(fLon).coerceIn(-180.0, 180.0),
        )
    }

    /**
     * The grid cell containing (lat, lon). Rows are LAT_STEP degrees of latitude; the longitude step
     * is LAT_STEP divided by the cosine of the row's centre latitude (floored at 0.05) and capped at
     * 360°, so cells stay roughly [GRID_KM] wide away from the poles.
     */
    internal fun cellOf(lat: Double, lon: Double): Cell {
        require(lat.isFinite() && lon.isFinite() && abs(lat) <= 90.0 && abs(lon) <= 180.0) { "invalid position" }
        val row = floor((lat + 90.0) / LAT_STEP).toLong()
        // Clamped away from ±90 so the cosine below stays positive.
        val rowCentre = (-90.0 + (row + 0.5) * LAT_STEP).coerceIn(-89.9, 89.9)
        // At a 60° row centre, cos is 0.5, so lonStep is 2 × LAT_STEP ≈ 0.0287°, still about 1.6
        // km. The 0.05 floor limits the step to 20 × LAT_STEP ≈ 0.287°.
        val lonStep = (LAT_STEP / max(cos(Math.toRadians(rowCentre)), 0.05)).coerceAtMost(360.0)
        val col = floor((lon + 180.0) / lonStep).toLong()
        return Cell(row, col, rowCentre, lonStep)
    }

    /** A 32-bit slice of the hash mapped to [-0.5, 0.5). */
    private fun fuzzUnit(hash: ByteArray, offset: Int): Double {
        // Big-endian, with each byte masked to 0..255 so sign extension cannot corrupt the 32-bit
        // value.
        val bits = (((hash[offset].toLong() and 0xFF) shl 24) or
            ((hash[offset + 1].toLong() and 0xFF) shl 16) or
            ((hash[offset + 2].toLong() and 0xFF) shl 8) or
            (hash[offset + 3].toLong() and 0xFF))
        // Dividing by 2^32 maps the value to [0, 1) before centring.
        return bits / 4_294_967_296.0 - 0.5
    }

    /** Haversine distance in km (earth diameter 12742 km). */
    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        // The min keeps rounding from pushing sqrt(h) above 1, which would make asin return NaN.
        return asin(min(1.0, sqrt(h))) * 12742.0
    }

    private const val KM_PER_DEGREE_LAT = 111.32
}
