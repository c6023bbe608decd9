/*
 * Wraps requestLocation as a no-argument callback. It holds the context, the permission asker, the
 * two boolean states and the centering counter, and forwards them all on each invoke.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class RequestLocationAction(
    private val context: Context,
    private val permission: PermissionAsk,
    private val settingsFailed: MutableState<Boolean>,
    private val locationEnabled: MutableState<Boolean>,
    private val centerRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        requestLocation(context, permission, settingsFailed, locationEnabled, centerRequest)
    }
}
