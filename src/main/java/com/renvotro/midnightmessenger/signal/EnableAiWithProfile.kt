/*
 * Marks the Personal AI as onboarded and stores the given profile in one settings update.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.personalai.PersonalAi
import com.renvotro.midnightmessenger.personalai.PersonalAiProfile

suspend fun enableAiWithProfile(context: Context, profile: PersonalAiProfile) {
    PersonalAi.update(context) { it.copy(onboarded = true, profile = profile) }
}
