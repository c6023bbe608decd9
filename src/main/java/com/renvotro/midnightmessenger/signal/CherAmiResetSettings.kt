/*
 * Forwards the context to CherAmiCompanion.reset and does nothing else itself.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

suspend fun CherAmiResetSettings(context: Context){ CherAmiCompanion.reset(context) }
