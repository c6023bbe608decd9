/*
 * Passes the text and context straight to CherAmiCompanion.send, with no checks.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

suspend fun CherAmiSendMessage(context: Context, text: String) {
    CherAmiCompanion.send(context, text)
}
