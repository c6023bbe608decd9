package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R

/**
 * The transport label every delivered message carries:
 *
 *  - [SHIELD] — end-to-end encrypted CarrierMSG message.
 *  - [SMS]    — plain carrier text, not end-to-end encrypted.
 *  - [MMS]    — carrier picture or group message, not end-to-end encrypted.
 */
enum class TransportLabel(
    val text: String,
    val encrypted: Boolean,
    val description: String,
    @param:StringRes val textRes: Int,
    @param:StringRes val descriptionRes: Int,
) {
    /**
     * encrypted is true only for SHIELD. The text and description strings sit beside the resource
     * ids for the same label.
     */
    SHIELD("Shield", true, "Shield: end-to-end encrypted CarrierMSG message",
        R.string.main_transport_shield, R.string.main_transport_shield_description),
    SMS("SMS", false, "SMS: carrier text, not end-to-end encrypted",
        R.string.main_transport_sms, R.string.main_transport_sms_description),
    MMS("MMS", false, "MMS: carrier picture or group message, not end-to-end encrypted",
        R.string.main_transport_mms, R.string.main_transport_mms_description),
}
