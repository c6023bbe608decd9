package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi

/**
 * Whether an interrupted first-run download can be resumed.
 */
internal suspend fun personalAiHasPartialDownload(context: Context): Boolean =
    PersonalAi.hasPartialDownload(context)
