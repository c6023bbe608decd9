package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import com.renvotro.midnightmessenger.signalpilot.PlaceLabels
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Names a circle by place instead of raw coordinates, by reverse-geocoding the
 * circle's center.
 *
 * On Android 13+ it uses the listener form of `getFromLocation`; older devices use
 * the blocking call, so call this off the main thread.
 *
 * Returns null when no address is found or when the lookup fails.
 */
suspend fun lookupPlaceName(context: Context, area: AreaCircle): String? {
    val geocoder = Geocoder(context)
    val address: Address? = if (Build.VERSION.SDK_INT >= 33) {
        // Resumes only while the caller still waits; a cancelled lookup drops the late result.
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocation(area.lat, area.lon, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(results: MutableList<Address>) {
                    if (cont.isActive) cont.resume(results.firstOrNull())
                }

                override fun onError(errorMessage: String?) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
    } else {
        // runCatching turns a failed blocking lookup, such as an IOException, into null; an empty
        // list also gives null.
        runCatching { geocoder.getFromLocation(area.lat, area.lon, 1)?.firstOrNull() }
            .getOrNull()
    }
    val a = address ?: return null
    // Only one result is requested, and its parts name the place.
    return PlaceLabels.fromAddress(a.subLocality, a.locality, a.adminArea, a.countryName)
}
