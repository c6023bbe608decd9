package com.renvotro.midnightmessenger.signal

/** A relay mark: its key and its latitude and longitude. */
data class CallRelayMark(val key: String, val lat: Float, val lon: Float)
