/*
 * Builds GeoJSON text for the local map: a point and an accuracy polygon for one fix, plus feature
 * collections of community areas and community points. Each polygon comes from the spherical
 * destination-point formula. It steps the bearing through 64 equal angles around a centre, using
 * the Earth's mean radius in metres. Every coordinate pair is written longitude first, as GeoJSON
 * requires, and community ids and names go through JSONObject.quote.
 */
package com.renvotro.midnightmessenger.location

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

object LocalMapGeometry {
    /**
     * Empty feature collection for when there is nothing to draw.
     */
    const val EMPTY: String = """{"type":"FeatureCollection","features":[]}"""
    /**
     * GeoJSON puts longitude before latitude.
     */
    fun point(fix: LocalMapFix): String = """{"type":"Point","coordinates":[${number(fix.longitude)},${number(fix.latitude)}]}"""
    fun accuracyRing(fix: LocalMapFix): List<Pair<Double, Double>> {
        // Metres over the mean Earth radius give the angular distance in radians; for example, 100
        // m is about 1.57e-5 rad.
        val radius = fix.accuracyMeters / 6_371_008.8; val lat = Math.toRadians(fix.latitude); val lon = Math.toRadians(fix.longitude)
        val ring = (0 until 64).map { i -> val bearing = 2 * Math.PI * i / 64.0
            // coerceIn stops rounding error from pushing the sine past ±1, where asin would return
            // NaN.
            val nextLat = asin((sin(lat) * cos(radius) + cos(lat) * sin(radius) * cos(bearing)).coerceIn(-1.0, 1.0))
            val nextLon = lon + atan2(sin(bearing) * sin(radius) * cos(lat), cos(radius) - sin(lat) * sin(nextLat))
            Math.toDegrees(nextLon) to Math.toDegrees(nextLat) }
        // Close the ring by repeating its first point.
        return ring + ring.first()
    }
    fun accuracy(fix: LocalMapFix): String {
        val ring = accuracyRing(fix).joinToString(",") { (lon, lat) -> """[${number(lon)},${number(lat)}]""" }
        return """{"type":"Polygon","coordinates":[[$ring]]}"""
    }
    /**
     * Each community becomes a polygon feature carrying only its id. An empty list still yields a
     * valid empty collection, because joinToString always adds the prefix and postfix.
     */
    fun communityAreas(list: List<MapCommunity>): String = list.joinToString(",", """{"type":"FeatureCollection","features":[""", "]}") { community ->
        val ring = circle(community.lat, community.lon, community.radiusMeters).joinToString(",") { (lon, lat) -> """[${number(lon)},${number(lat)}]""" }
        """{"type":"Feature","properties":{"id":${quote(community.id)}},"geometry":{"type":"Polygon","coordinates":[[$ring]]}}"""
    }
    fun communityPoints(list: List<MapCommunity>): String = list.joinToString(",", """{"type":"FeatureCollection","features":[""", "]}") { community ->
        """{"type":"Feature","properties":{"id":${quote(community.id)},"name":${quote(community.name)}},"geometry":{"type":"Point","coordinates":[${number(community.lon)},${number(community.lat)}]}}"""
    }

    /**
     * Same formula as accuracyRing. It returns 65 (lon, lat) pairs whose last pair repeats the
     * first, so the polygon ring is closed.
     */
    fun circle(latitude: Double, longitude: Double, meters: Double): List<Pair<Double, Double>> {
        val angular = meters / 6_371_008.8; val lat = Math.toRadians(latitude); val lon = Math.toRadians(longitude)
        val ring = (0 until 64).map { i -> val b = 2*PI*i/64.0; val targetLat=asin((sin(lat)*cos(angular)+cos(lat)*sin(angular)*cos(b)).coerceIn(-1.0, 1.0)); val targetLon=lon+atan2(sin(b)*sin(angular)*cos(lat),cos(angular)-sin(lat)*sin(targetLat)); Math.toDegrees(targetLon) to Math.toDegrees(targetLat) }
        return ring + ring.first()
    }

    private fun quote(value: String): String = JSONObject.quote(value)
    /**
     * Double.toString can produce exponent form, such as 1.0E-4 for 0.0001, which JSON also
     * accepts.
     */
    private fun number(value: Double): String = value.toString()
}
