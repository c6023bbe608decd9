/*
 * Exposes SMS alert readiness as Compose state that is read again on the IO dispatcher each time
 * the lifecycle reaches RESUMED, first resetting to a default inspection.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.notifications.AndroidSmsAlertReadiness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

@Composable
fun rememberSmsAlertReadiness(refresh: Int = 0): State<SmsAlertInspection> {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Changing refresh, context or lifecycle restarts the producer, so callers can bump refresh to
    // force a new read.
    return produceState(initialValue = SmsAlertInspection(), context, lifecycle, refresh) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            value = SmsAlertInspection()
            val readiness =
                withContext(Dispatchers.IO) {
                    // Any exception from the read becomes a null readiness rather than cancelling
                    // the producer.
                    runCatching { AndroidSmsAlertReadiness.read(context) }.getOrNull()
                }
            value =
                SmsAlertInspection(
                    readiness,
                    false,
                )
            // Keeps the block suspended until the lifecycle drops below RESUMED, so each resume
            // triggers exactly one read.
            awaitCancellation()
        }
    }
}
