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

/**
 * A chat screen leaves view: if it had counted itself as showing ([counted]), it counts itself
 * off again, once, so message alerts know no chat is on screen.
 */
internal fun visibleWhileComposedLeave(counted: Ref.BooleanRef) {
    if (!counted.element) return
    counted.element = false
    SignalNotifications.leaveScreen()
}

/** The enter side of [visibleWhileComposedLeave]: counts the screen as showing, once. */
internal fun visibleWhileComposedEnter(counted: Ref.BooleanRef) {
    if (counted.element) return
    counted.element = true
    SignalNotifications.enterScreen()
}
