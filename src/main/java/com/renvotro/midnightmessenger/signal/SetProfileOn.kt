/*
 * Sets the profile's learnFromSent flag through a nested copy, keeping the rest of the settings
 * and profile.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi

suspend fun setProfileOn(context: Context, on: Boolean) {
    PersonalAi.update(context) { it.copy(profile = it.profile.copy(learnFromSent = on)) }
}
