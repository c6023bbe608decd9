/*
 * Wraps openLocationSettings as a no-argument callback. It holds the context and the two states
 * that the call updates, so it can be passed wherever a () -> Unit is expected.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.location.MapLocationState

private class OpenLocationSettingsAction(
    private val context: Context,
    private val location: MutableState<MapLocationState>,
    private val settingsFailed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openLocationSettings(context, location, settingsFailed)
    }
}
