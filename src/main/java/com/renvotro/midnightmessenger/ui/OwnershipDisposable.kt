/*
 * On disposal, resets an ownership flag and clears the reply guard.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.privacy.PrivatePersonReplyGuard

private class OwnershipDisposable(
    private val guard: PrivatePersonReplyGuard,
    private val owned: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Owned becomes false before the guard is cleared, so anything that reads the flag sees
        // ownership end first.
        owned.value = false
        guard.clear()
    }
}
