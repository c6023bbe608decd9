/*
 * Turns a platform MMS send result code into a transaction state string, then turns that state
 * into the text shown to the user. Setup, network, carrier HTTP and I/O errors each get their own
 * state. Every other code except RESULT_OK becomes FAILED_PERMANENTLY.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.Activity
import android.telephony.SmsManager

/** Maps platform MMS send result codes to transaction states and user messages. */
object MmsSendResult {
    fun state(code: Int): String = when (code) {
        Activity.RESULT_OK -> "SENT"
        SmsManager.MMS_ERROR_INVALID_APN,
        SmsManager.MMS_ERROR_CONFIGURATION_ERROR -> "FAILED_MMS_SETUP"
        SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS,
        SmsManager.MMS_ERROR_NO_DATA_NETWORK -> "FAILED_MMS_NETWORK"
        SmsManager.MMS_ERROR_HTTP_FAILURE -> "FAILED_MMS_CARRIER"
        SmsManager.MMS_ERROR_IO_ERROR -> "FAILED_MMS_READ"
        else -> "FAILED_PERMANENTLY"
    }

    /**
     * Any state without its own entry, such as FAILED_PERMANENTLY, gets the generic text.
     */
    fun message(state: String): String = when (state) {
        "FAILED_MMS_SETUP" -> "MMS carrier settings need attention. Your draft is kept; open Picture help."
        "FAILED_MMS_NETWORK" -> "MMS could not connect to your carrier. Your draft is kept; open Picture help."
        "FAILED_MMS_READ" -> "MMS could not read the attachment. Your draft is kept; reopen the review to try again."
        "FAILED_MMS_CARRIER" -> "The carrier MMS request failed. Your draft is kept; check with the recipient before retrying."
        else -> "MMS send failed. Your draft is kept. Check with the recipient before trying again."
    }
}
