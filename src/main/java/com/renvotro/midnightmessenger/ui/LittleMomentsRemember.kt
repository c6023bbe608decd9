/*
 * Works out the motion level for little moments inside composition by passing the stored tier, the
 * reduced-motion setting and power-save mode to LittleMomentsPolicy.effective.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberLittleMoments(): MomentsMotion {
    val context = LocalContext.current
    val tier = LocalAppearancePreferences.current.littleMoments
    val reduced = rememberReducedMotion()
    // Power-save mode is read once per context; changes to it are not observed.
    val psm = remember(context) { powerSaving(context) }
    return LittleMomentsPolicy.effective(tier, reduced, psm)
}

/**
 * A thrown exception or missing PowerManager both yield false, so power saving then counts as off.
 */
private fun powerSaving(context: Context): Boolean =
    runCatching { context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false }
        .getOrDefault(false)
