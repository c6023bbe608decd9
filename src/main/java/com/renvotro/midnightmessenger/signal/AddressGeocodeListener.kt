package com.renvotro.midnightmessenger.signal

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** One-shot address lookup bridged to a continuation; it is resumed only while still active, and an
 *  error resumes it with null. */
class AddressGeocodeListener internal constructor(private val cont: CancellableContinuation<Address?>) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        // Only the first match is used; an empty list resumes with null.
        if (cont.isActive) cont.resume(addresses.firstOrNull())
    }
    override fun onError(errorMessage: String?) {
        // The isActive guard keeps a cancelled or already resumed continuation from being resumed
        // again, which would throw.
        if (cont.isActive) cont.resume(null)
    }
}
