package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Land points and coastline polylines for the globe, read once from the bundled
 * "globe-land.json" asset.
 *
 * Coastline vertices are mapped to unit directions once at load ([unitVector]);
 * land points are kept as raw coordinate pairs.
 */
object LiveGlobeLand {

    class Data(
        val coast: List<FloatArray>, // packed unit-sphere xyz (length multiple of 3)
        val points: FloatArray,      // packed coordinate pairs (length multiple of 2)
    )

    private val state = MutableStateFlow<Data?>(null)
    val data: StateFlow<Data?> = state.asStateFlow()

    @Volatile
    private var started = false

    suspend fun load(context: Context) {
        // Only the first call loads; later calls return at once, possibly before data is set.
        if (started) return
        started = true
        // A missing or malformed asset gives empty Data, not null, so null only means not loaded
        // yet; a failure is never retried.
        state.value = withContext(Dispatchers.IO) {
            runCatching {
                val json = context.applicationContext.assets
                    .open("globe-land.json")
                    .use { it.readBytes().decodeToString() }
                parse(json)
            }.getOrElse { Data(emptyList(), FloatArray(0)) }
        }
    }

    /**
     * Throws JSONException when "points" or "coast" is absent; load turns that into empty Data.
     */
    fun parse(text: String): Data {
        val root = JSONObject(text)
        // points: [lon, lat] → stored as (lat, lon)
        val pts = root.getJSONArray("points")
        val points = FloatArray(pts.length() * 2)
        for (i in 0 until pts.length()) {
            val p = pts.getJSONArray(i)
            // Source order is [lon, lat]; for example [10, 50] is stored as 50, 10.
            points[i * 2] = p.getDouble(1).toFloat()
            points[i * 2 + 1] = p.getDouble(0).toFloat()
        }
        // coast: polylines of [lon, lat]
        val coast = root.getJSONArray("coast")
        val lines = ArrayList<FloatArray>(coast.length())
        for (l in 0 until coast.length()) {
            val line = coast.getJSONArray(l)
            val packed = FloatArray(line.length() * 3)
            for (i in 0 until line.length()) {
                val p = line.getJSONArray(i)
                // unitVector takes latitude first, so index 1 is passed before index 0.
                val v = unitVector(p.getDouble(1).toFloat(), p.getDouble(0).toFloat())
                packed[i * 3] = v[0]
                packed[i * 3 + 1] = v[1]
                packed[i * 3 + 2] = v[2]
            }
            lines.add(packed)
        }
        return Data(lines, points)
    }
}
