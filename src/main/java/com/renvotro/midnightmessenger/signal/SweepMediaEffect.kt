package com.renvotro.midnightmessenger.signal

import android.content.Context

/** Runs the media editor export sweep when the editor opens. */
private suspend fun sweepMediaEffect(context: Context) = MediaEditorExport.sweep(context)
