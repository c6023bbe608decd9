/*
 * Forwards the context and a CherAmiState transform f to CherAmiCompanion.update, adding nothing
 * of its own.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.cherami.CherAmiState

suspend fun CherAmiChangeState(context: Context, f: (CherAmiState)->CherAmiState){ CherAmiCompanion.update(context, f) }
