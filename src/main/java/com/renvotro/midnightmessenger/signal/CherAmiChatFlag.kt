/*
 * Sets consentRequested to true via CherAmiCompanion.update; copy keeps every other field.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

suspend fun CherAmiChatFlag(context: Context) {
    CherAmiCompanion.update(context) { it.copy(consentRequested = true) }
}
