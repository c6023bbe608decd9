package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
private suspend fun ShareTapHandler(scope: PointerInputScope) =
    scope.detectTapGestures(onTap = { })
