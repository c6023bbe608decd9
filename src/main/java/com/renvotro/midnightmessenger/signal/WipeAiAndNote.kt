/*
 * Wipes Personal AI state, then writes a localized confirmation into the note only after the wipe
 * returns.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.personalai.PersonalAi

suspend fun wipeAiAndNote(context: Context, note: MutableState<String>) {
    PersonalAi.wipe(context)
    note.value = context.getString(R.string.pai_wiped)
}
