package com.renvotro.midnightmessenger.calling

/**
 * One change to how the phone's own call list shows our call.
 */
internal sealed interface TelecomStep {
    /** Register the call as an outgoing call. */
    data class PlaceOutgoing(val video: Boolean, val group: Boolean) : TelecomStep

    /** Show the call as an incoming call the phone is ringing for. */
    data class AddIncoming(val video: Boolean) : TelecomStep

    /** The call is live. */
    data object SetActive : TelecomStep {
        /**
         * Fixes the logged form to the bare name, like the generated forms of the other steps.
         */
        override fun toString() = "SetActive"
    }

    /** The call ended, with the phone's disconnect cause. */
    data class Disconnect(val cause: Int) : TelecomStep
}
