/*
 * Defines the forms a shared location can take, from hidden to an encrypted live point, which
 * SelectiveLocationPolicy matches against a grant's visibility.
 */
package com.renvotro.midnightmessenger.location

import java.time.Instant

sealed interface SharedLocationView {
    data object Hidden : SharedLocationView
    data class StateOnly(val stateCode: String) : SharedLocationView
    data class RegionOnly(val regionLabel: String) : SharedLocationView
    data class ApproximateDistance(val distanceBandLabel: String) : SharedLocationView
    data class EncryptedLivePoint(
        val ciphertext: ByteArray,
        val capturedAt: Instant
    ) : SharedLocationView
}
