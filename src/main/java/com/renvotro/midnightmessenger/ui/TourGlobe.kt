/*
 * Holds a fixed list of twelve lofts for the tour globe, each a signed latitude/longitude pair
 * with an online flag; two are offline, and only the first carries the home mark.
 */
package com.renvotro.midnightmessenger.ui

/**
 * The motion-tour globe's fixed set of lofts.
 */
object TourGlobe {

    /**
     * One globe point; home defaults to false, so only an entry that passes home = true is marked,
     * and in LOFTS that is just tour-home.
     */
    data class Loft(
        val id: String,
        val lat: Float,
        val lon: Float,
        val online: Boolean,
        val home: Boolean = false,
    )

    /**
     * Latitude/longitude per loft; the first entry is home.
     */
    val LOFTS = listOf(
        Loft("tour-home", 37.8f, -122.4f, online = true, home = true),
        Loft("tour-mex", 19.4f, -99.1f, online = true),
        Loft("tour-nyc", 40.7f, -74.0f, online = true),
        Loft("tour-sao", -23.5f, -46.6f, online = true),
        Loft("tour-lon", 51.5f, -0.1f, online = true),
        Loft("tour-lag", 6.5f, 3.4f, online = true),
        Loft("tour-nbo", -1.3f, 36.8f, online = false),
        Loft("tour-dxb", 25.2f, 55.3f, online = true),
        Loft("tour-del", 28.6f, 77.2f, online = true),
        Loft("tour-sin", 1.35f, 103.8f, online = true),
        Loft("tour-tyo", 35.7f, 139.7f, online = false),
        Loft("tour-syd", -33.9f, 151.2f, online = true),
    )
}
