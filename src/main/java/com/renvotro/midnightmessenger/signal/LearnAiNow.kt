/*
 * Triggers Personal AI learning and puts the count it returns into a Compose note state.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.personalai.PersonalAi

suspend fun learnAndShowCount(context: Context, note: MutableState<String>) {
    val n = PersonalAi.learnNow(context)
    // n both selects the plural form and fills the format argument.
    note.value = context.resources.getQuantityString(R.plurals.pai_learned, n, n)
}
