package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Returns [DisposableEffectResult] whose dispose closes all translation sessions on
 *  the shared translator, if there is one. */
fun TranslatorDisposable(context: Context, scope: CoroutineScope): DisposableEffectResult =
    object : DisposableEffectResult {
        // dispose cannot suspend, so the close is launched on scope instead of run here.
        override fun dispose() {
            // With no shared translator there is nothing to close and no coroutine is launched.
            val translator = OnDeviceTranslator.get(context) ?: return
            scope.launch { closeTranslator(translator) }
        }
    }
