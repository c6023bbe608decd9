/*
 * On disposal, as when its DisposableEffect leaves composition, answers consent with false through
 * CherAmiCompanion.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

import com.renvotro.midnightmessenger.cherami.CherAmiCompanion

class CherAmiConsentDisposable:DisposableEffectResult{
    override fun dispose() {
        CherAmiCompanion.answerConsent(false)
    }

}
