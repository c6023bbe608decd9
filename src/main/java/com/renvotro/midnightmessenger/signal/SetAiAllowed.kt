/*
 * Sets the onboarded flag to allow and copies all other Personal AI settings unchanged.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi

suspend fun setAiAllowed(context: Context, allow: Boolean) {
    PersonalAi.update(context) { it.copy(onboarded = allow) }
}
