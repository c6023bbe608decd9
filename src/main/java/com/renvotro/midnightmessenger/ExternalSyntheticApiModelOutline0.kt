/*
 * Holds one-line helpers that build Android platform objects (MediaRecorder and builders for
 * network and Wi-Fi P2P config) or cast to a Geocoder listener.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import android.location.Geocoder
import android.media.MediaRecorder
import android.net.TelephonyNetworkSpecifier
import android.net.wifi.p2p.WifiP2pConfig

internal object ExternalSyntheticApiModelOutline0 {
    /**
     * The constructor that takes a Context exists only from API 31.
     */
    fun createMediaRecorder(context: Context): MediaRecorder = MediaRecorder(context)

    fun createTelephonyNetworkSpecifierBuilder(): TelephonyNetworkSpecifier.Builder =
        TelephonyNetworkSpecifier.Builder()

    /**
     * Throws ClassCastException when obj does not implement GeocodeListener.
     */
    fun asGeocodeListener(obj: Any): Geocoder.GeocodeListener =
        obj as Geocoder.GeocodeListener

    fun noOp(): Unit = Unit

    fun createWifiP2pConfigBuilder(): WifiP2pConfig.Builder = WifiP2pConfig.Builder()
}
