/*
 * Builds land point clouds and coastline rings for a globe, either by parsing JSON text or by
 * sampling built-in continent polygons. Each (lat, lon) pair in degrees becomes a unit vector
 * through unit, with y pointing north. parseGlobeLand skips invalid pairs and returns null when
 * nothing usable remains. fallbackLand keeps grid points that fall below 70°S or pass an even-odd
 * polygon test. Both return GlobeLandData, with the third argument false for parsed data and true
 * for the fallback.
 */
package com.renvotro.midnightmessenger.signal

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Unit vector on the sphere for (lat, lon) in degrees. */
fun unit(latDeg: Float, lonDeg: Float): FloatArray {
    val lat = latDeg * PI.toFloat() / 180f
    val lon = lonDeg * PI.toFloat() / 180f
    val cl = cos(lat)
    // cos(lat) scales the equatorial plane, so lat 0, lon 90 gives (0, 0, 1) and lat 90 gives y =
    // 1 with x and z near zero.
    return floatArrayOf(cl * cos(lon), sin(lat), cl * sin(lon)) // y = north
}

/** Parse the `{ points: [[lon,lat],..], coast: [ring,..] }` JSON
 *  into unit-vector arrays. Null on malformed input. */
internal fun parseGlobeLand(text: String): GlobeLandData? {
    // Any exception thrown while parsing becomes null, and a root that is not a map also returns
    // null.
    val root = runCatching { TinyJson(text).value() }.getOrNull() as? Map<Any?, Any?> ?: return null
    val pts = root["points"] as? List<Any?> ?: return null
    // Sized for every entry, while n counts only accepted points, so rejected entries leave an
    // unused tail.
    val cloud = FloatArray(pts.size * 3)
    var n = 0
    for (p in pts) {
        // A bad point is skipped rather than failing the whole parse.
        val (lon, lat) = lonLat(p) ?: continue
        val u = unit(lat, lon)
        cloud[n * 3] = u[0]; cloud[n * 3 + 1] = u[1]; cloud[n * 3 + 2] = u[2]
        n++
    }
    // Input with no valid points is treated as malformed.
    if (n == 0) return null
    // The coast key is optional: if it is missing or not a list, the result is an empty list, and
    // rings that are not lists are dropped.
    val coast = (root["coast"] as? List<Any?>)
        ?.mapNotNull { ring ->
            (ring as? List<Any?>)?.let { r ->
                val ll = r.mapNotNull { lonLat(it) }
                // A ring needs at least two valid points to form a line, so shorter rings are
                // dropped.
                if (ll.size < 2) null else FloatArray(ll.size * 3).also { a ->
                    ll.forEachIndexed { i, (lon, lat) ->
                        val u = unit(lat, lon)
                        a[i * 3] = u[0]; a[i * 3 + 1] = u[1]; a[i * 3 + 2] = u[2]
                    }
                }
            }
        } ?: emptyList()
    // Trims the unused tail; for example, 5 entries with 3 valid gives 9 floats.
    return GlobeLandData(cloud.copyOf(n * 3), coast, false)
}

/**
 * Expects [lon, lat] order, and any elements after the first two are ignored.
 */
private fun lonLat(p: Any?): Pair<Float, Float>? {
    val a = p as? List<Any?> ?: return null
    if (a.size < 2) return null
    // An element that is not a Double rejects the whole pair.
    val lon = (a[0] as? Double)?.toFloat() ?: return null  // TinyJson gives Double
    val lat = (a[1] as? Double)?.toFloat() ?: return null
    // Both ranges are inclusive, and a value outside them rejects the pair.
    return if (lon in -180f..180f && lat in -90f..90f) lon to lat else null
}

/** Continent polygons ([lon,lat, …]). */
private val CONTINENTS: List<FloatArray> = listOf(
    // North America
    floatArrayOf(-168f,66f, -162f,70f, -156f,71.5f, -140f,70f, -128f,70f, -115f,68f, -100f,68f, -95f,72f, -85f,70f, -80f,63f, -90f,58f, -94f,59f, -92f,57f, -82f,55f, -78f,52f, -79f,58f, -72f,61f, -65f,60f, -62f,57f, -56f,52f, -60f,47f, -66f,45f, -70f,42f, -74f,40f, -76f,35f, -81f,31f, -80f,25f, -82f,27f, -84f,30f, -90f,29f, -97f,26f, -97f,22f, -94f,18f, -90f,21f, -87f,21f, -88f,16f, -83f,15f, -83f,10f, -79f,9f, -78f,8f, -80f,7f, -85f,10f, -88f,13f, -92f,15f, -96f,16f, -105f,20f, -110f,24f, -112f,29f, -117f,32f, -121f,35f, -124f,40f, -124f,46f, -125f,49f, -130f,54f, -135f,58f, -140f,60f, -147f,61f, -152f,59f, -158f,57f, -164f,55f, -158f,58f, -162f,60f, -166f,62f, -164f,64f),
    // Greenland
    floatArrayOf(-55f,60f, -44f,60f, -40f,65f, -22f,70f, -20f,76f, -18f,81f, -30f,83f, -50f,82f, -62f,80f, -70f,77f, -58f,75f, -55f,70f, -52f,65f),
    // South America
    floatArrayOf(-80f,9f, -77f,8f, -72f,12f, -62f,10f, -52f,5f, -50f,0f, -44f,-2f, -35f,-5f, -35f,-9f, -39f,-14f, -41f,-22f, -48f,-26f, -53f,-34f, -58f,-38f, -62f,-40f, -65f,-45f, -68f,-50f, -69f,-55f, -73f,-53f, -75f,-47f, -73f,-40f, -71f,-30f, -70f,-18f, -76f,-14f, -81f,-6f, -80f,-1f, -78f,2f, -77f,4f),
    // Eurasia (incl. Arabia)
    floatArrayOf(-9f,37f, -9f,43f, -1f,44f, -4f,48f, 1f,50f, 4f,52f, 8f,54f, 9f,57f, 7f,58f, 5f,60f, 5f,62f, 10f,64f, 15f,68f, 20f,70f, 26f,71f, 31f,70f, 40f,67f, 44f,68f, 54f,69f, 60f,70f, 68f,73f, 73f,72f, 80f,73f, 88f,75f, 100f,77f, 105f,78f, 113f,74f, 125f,73f, 140f,72f, 150f,71f, 160f,70f, 170f,70f, 180f,68f, 180f,65f, 177f,62f, 170f,60f, 163f,58f, 162f,55f, 156f,51f, 156f,57f, 160f,61f, 150f,59f, 142f,59f, 137f,55f, 141f,52f, 140f,47f, 135f,43f, 130f,42f, 129f,37f, 126f,35f, 126f,38f, 125f,40f, 121f,39f, 122f,37f, 119f,35f, 121f,31f, 122f,29f, 120f,25f, 116f,22f, 111f,21f, 108f,21f, 106f,18f, 109f,12f, 105f,9f, 103f,10f, 100f,13f, 100f,8f, 103f,4f, 104f,1f, 101f,3f, 98f,8f, 98f,14f, 95f,17f, 94f,20f, 91f,22f, 87f,21f, 86f,19f, 80f,15f, 80f,10f, 77f,8f, 73f,16f, 72f,21f, 67f,24f, 62f,25f, 57f,26f, 56f,24f, 59f,22f, 55f,17f, 52f,16f, 45f,13f, 43f,13f, 39f,21f, 35f,28f, 34f,28f, 32f,30f, 35f,33f, 36f,36f, 30f,36f, 27f,37f, 26f,40f, 23f,40f, 21f,37f, 19f,40f, 19f,42f, 13f,45f, 12f,44f, 16f,41f, 15f,38f, 12f,38f, 10f,44f, 7f,44f, 3f,43f, 0f,39f, -2f,37f, -6f,36f),
    // Africa
    floatArrayOf(-17f,21f, -17f,15f, -15f,11f, -13f,8f, -8f,4.5f, -3f,5f, 2f,6f, 6f,4f, 9f,4f, 10f,2f, 9f,-1f, 12f,-5f, 13f,-9f, 12f,-17f, 15f,-27f, 18f,-33f, 20f,-35f, 25f,-34f, 30f,-31f, 33f,-26f, 35f,-24f, 35f,-20f, 40f,-16f, 40f,-11f, 39f,-6f, 41f,-2f, 43f,1f, 48f,5f, 51f,11f, 44f,11f, 43f,13f, 39f,16f, 37f,22f, 35f,27f, 33f,30f, 32f,31f, 25f,32f, 20f,31f, 19f,30f, 15f,32f, 11f,34f, 10f,37f, 3f,37f, -2f,35f, -6f,36f, -10f,31f, -10f,28f, -13f,27f, -16f,24f),
    floatArrayOf(44f,-25f, 47f,-25f, 50f,-15f, 49f,-12f, 44f,-17f),
    floatArrayOf(-5f,50f, 1f,51f, 2f,53f, -2f,56f, -3f,58.5f, -6f,58f, -5f,55f, -4f,53f),
    floatArrayOf(-10f,52f, -6f,52f, -6f,55f, -8f,55f),
    floatArrayOf(-24f,64f, -14f,64f, -14f,66f, -22f,66.5f),
    // Japan
    floatArrayOf(130f,31f, 132f,34f, 135f,34f, 140f,35f, 141f,38f, 142f,42f, 145f,44f, 141f,45f, 140f,42f, 139f,40f, 136f,37f, 132f,35f),
    // Australia
    floatArrayOf(114f,-22f, 114f,-26f, 115f,-34f, 118f,-35f, 123f,-34f, 129f,-31f, 132f,-32f, 135f,-35f, 138f,-35f, 140f,-38f, 144f,-38f, 147f,-39f, 150f,-37f, 153f,-31f, 153f,-25f, 150f,-22f, 146f,-19f, 145f,-15f, 143f,-11f, 142f,-11f, 141f,-17f, 138f,-16f, 136f,-12f, 132f,-11f, 130f,-13f, 126f,-14f, 123f,-17f, 121f,-19f),
    // New Zealand
    floatArrayOf(172f,-34f, 175f,-37f, 178f,-38f, 175f,-41f, 174f,-41f, 171f,-44f, 167f,-46f, 169f,-47f, 174f,-42f, 173f,-40f),
    // Sumatra, Borneo, New Guinea (approximate points)
    floatArrayOf(95f,5f, 98f,4f, 104f,-2f, 106f,-6f, 102f,-4f, 98f,0f),
    floatArrayOf(109f,1f, 111f,-3f, 116f,-4f, 119f,1f, 117f,7f, 113f,3f),
    floatArrayOf(131f,-1f, 138f,-2f, 145f,-4f, 150f,-10f, 143f,-9f, 138f,-8f, 133f,-4f),
)

/** Approximate land cloud: continent polygons sampled on a latitude-scaled
 *  grid; everything south of 70°S counts as land. */
internal fun fallbackLand(): GlobeLandData {
    val cloud = ArrayList<Float>(6000)
    val step = 2.6f
    var lat = -84f
    while (lat <= 84f) {
        // The clamp keeps the longitude step finite near the poles: at 84°, cos is about 0.105 and
        // is raised to 0.15, giving dl of about 17.3° instead of 2.6° at the equator.
        val cosLat = cos(lat * PI.toFloat() / 180f).coerceAtLeast(0.15f)
        val dl = step / cosLat                       // equal arc-length along latitude
        var lon = -180f
        while (lon < 180f) {
            // Bands from -84° up to -70° count as land without any polygon test.
            val onLand = (lat < -70f) || CONTINENTS.any { inPolygon(lon, lat, it) }
            if (onLand) unit(lat, lon).let { cloud += it[0]; cloud += it[1]; cloud += it[2] }
            lon += dl
        }
        lat += step
    }
    // Each ring gets one extra vertex that repeats the first, which closes it; Ireland's 4
    // vertices become 5, or 15 floats.
    val coast = CONTINENTS.map { poly -> FloatArray((poly.size / 2 + 1) * 3) { i ->
        val idx = (i / 3) % (poly.size / 2)
        // Polygons store lon before lat, so index +1 is passed as the latitude.
        unit(poly[idx * 2 + 1], poly[idx * 2]).let { u -> u[i % 3] }
    } }
    return GlobeLandData(cloud.toFloatArray(), coast, true)
}

/**
 * Even-odd ray casting on flat lon/lat values: each edge crossed to the right of the point flips
 * inside.
 */
private fun inPolygon(lon: Float, lat: Float, poly: FloatArray): Boolean {
    var inside = false
    // j starts at the last vertex so the first edge joins the last vertex back to the first.
    var j = poly.size / 2 - 1
    for (i in 0 until poly.size / 2) {
        val xi = poly[i * 2]; val yi = poly[i * 2 + 1]
        val xj = poly[j * 2]; val yj = poly[j * 2 + 1]
        // The first test requires yi and yj to lie on opposite sides of lat, so they differ and
        // the division is never by zero; the second compares lon with the edge's x at that
        // latitude.
        if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
        j = i
    }
    return inside
}
