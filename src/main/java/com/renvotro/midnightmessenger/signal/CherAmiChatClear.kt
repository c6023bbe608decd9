/*
 * Sets turns to an empty list via CherAmiCompanion.update; copy keeps every other field.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

suspend fun CherAmiChatClear(context: Context) {
    CherAmiCompanion.update(context) { it.copy(turns = emptyList()) }
}
