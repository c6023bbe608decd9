package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateOf

/**
 * Per-thread mirror of [ChatScrollPlan]'s state plus the scroll bookkeeping
 * around it.
 *
 * All state changes funnel through [apply], so the reducer is the only thing
 * that ever decides -- this class stores facts, it does not decide.
 */
class ChatFollowState(val lead: Int) {
    /**
     * Compose state, so composables that read state recompose when it changes.
     */
    private val stateHolder = mutableStateOf(ChatScrollPlan.State())

    var state: ChatScrollPlan.State
        get() = stateHolder.value
        set(value) {
            stateHolder.value = value
        }

    val unseen: Int
        get() = state.unseen

    /** Already-jumped chat we skip the entry snap for. */
    var opened = false

    /** A programmatic scroll is in flight. */
    var jumping = false

    /** Keys of the messages already on screen. */
    var shownKeys: List<String> = emptyList()

    fun apply(event: ChatScrollPlan.Event): ChatScrollPlan.Step {
        val step = ChatScrollPlan.apply(state, event)
        // Writes only on change, so an equal step leaves the Compose holder untouched.
        if (step.state != state) state = step.state
        return step
    }
}
