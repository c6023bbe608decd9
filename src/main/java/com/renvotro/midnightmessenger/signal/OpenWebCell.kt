/*
 * Gets an owner view token, opens the view URL built from it in a browser, and reports a missing
 * browser or a token failure through webError.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun openWebCell(
    context: Context,
    webError: MutableState<String?>,
    webBusy: MutableState<Boolean>,
) {
    SignalMessaging.ownerViewToken()
        .onSuccess { token ->
            try {
                // NEW_TASK allows starting from a non-activity context; BROWSABLE restricts
                // matching to apps that can open links.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(RaspberryPiCellModel.viewUrl(token)))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) {
                webError.value = context.getString(R.string.cell_pi_no_browser)
            }
        }
        .onFailure { t ->
            webError.value = t.message ?: context.getString(R.string.cell_pi_open_failed)
        }
    // Cleared after every outcome, including a failed launch.
    webBusy.value = false
}
