package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi

/**
 * Whether the Personal AI model is ready to use.
 */
internal suspend fun personalAiReady(context: Context): Boolean =
    PersonalAi.ready(context)
