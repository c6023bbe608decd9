/*
 * Reads, during composition, whether the carrier-wording setting is on, using the application
 * context.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun rememberCarrierWords(): Boolean {
    val context = LocalContext.current
    return CarrierWordsSetting.isOn(context.applicationContext)
}
