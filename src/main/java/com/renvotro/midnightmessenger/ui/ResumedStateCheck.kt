package com.renvotro.midnightmessenger.ui

import androidx.lifecycle.Lifecycle

/** Whether the lifecycle [state] has reached RESUMED. */
internal val isResumedState: suspend (Lifecycle.State) -> Boolean = { state ->
    state.isAtLeast(Lifecycle.State.RESUMED)
}
