package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.internal.Ref

internal class VisibleWhileComposedDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val counted: Ref.BooleanRef
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before leaving, so later lifecycle events can no longer touch
        // counted.
        owner.lifecycle.removeObserver(observer)
        visibleWhileComposedLeave(counted)
    }
}
