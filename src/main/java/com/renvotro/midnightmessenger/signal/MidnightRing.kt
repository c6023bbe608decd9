/*
 * Lists the two ringtone choices, each with an id, an English label and a blurb, beside string
 * resource ids chosen by exhaustive when expressions, so a new entry needs both resources.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

internal enum class MidnightRing(val id: String, val label: String, val blurb: String) {
    MIDNIGHT("midnight", "CarrierMSG ring", "A six-note phrase with the Orbit vibration."),
    PHONE("phone", "Phone's ringtone", "Your phone's own ringtone and vibration.");

    val labelRes: Int
        get() = when (this) {
            MIDNIGHT -> R.string.notif_ring_midnight
            PHONE -> R.string.notif_ring_phone
        }

    val blurbRes: Int
        get() = when (this) {
            MIDNIGHT -> R.string.notif_ring_midnight_blurb
            PHONE -> R.string.notif_ring_phone_blurb
        }
}
