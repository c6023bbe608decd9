package com.renvotro.midnightmessenger.calling

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The live state of the call bubble, shared between the service and the
 * window. Held only in memory, so nothing here survives the process.
 */
object CallBubbleState {

    /**
     * Private, so only minimise, expand and follow can change it. Readers get the read-only view.
     */
    private val shrunk = MutableStateFlow(false)

    /** True while the call is in its small bubble. */
    val minimised: StateFlow<Boolean> = shrunk.asStateFlow()

    /** Where the bubble was last dropped, or null when it has not been moved. */
    @Volatile
    var y: Float? = null

    /** The edge the bubble settled to when it was dropped. */
    @Volatile
    var edge: CallBubble.Edge = CallBubble.Edge.RIGHT

    fun minimise() { shrunk.value = true }

    fun expand() { shrunk.value = false }

    /**
     * Follow the call's phase: the bubble stays minimised only while the
     * phase allows it, and is expanded otherwise, including when there is
     * no call at all.
     */
    fun follow(phase: CallBubble.Phase?) {
        // A phase that allows minimising leaves the bubble as it is. Following never shrinks it;
        // only minimise() sets it small.
        if (phase != null && CallBubble.canMinimise(phase)) return
        shrunk.value = false
    }
}
