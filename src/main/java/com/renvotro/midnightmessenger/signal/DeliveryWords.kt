package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * How far a 1:1 message got, as the caption beneath it, in either the plain wording or the carrier's
 * wording (see [CarrierWordsSetting]). Picking the state and picking the words are kept apart: [state]
 * decides what happened, [label] decides how it is said.
 */
internal object DeliveryWords {

    enum class State {
        /** Nothing to say: Note to Self, or a group send with nothing pending. */
        NONE,

        /** The send failed. */
        NOT_SENT,

        READ,
        DELIVERED,

        /** Sent, waiting on a receipt that is sealed; shown with the caller's own label. */
        SEALED_WAITING,

        /** The send is delayed. */
        SENDING,

        /** The send is queued. */
        WAITING,

        /** Sent. */
        SENT,
    }

    /**
     * The rule, top-down: read beats delivered beats sent, and a failed send says nothing further.
     * Group sends never show read, delivered or sealed states.
     */
    fun state(
        group: Boolean,
        noteToSelf: Boolean,
        failed: Boolean = false,
        read: Boolean,
        delivered: Boolean,
        sealedWaiting: Boolean = false,
        delayed: Boolean,
        queued: Boolean,
    ): State = when {
        // Checked before failed, so Note to Self shows nothing even when its send failed.
        noteToSelf -> State.NONE
        failed -> State.NOT_SENT
        !group && read -> State.READ
        !group && delivered -> State.DELIVERED
        // Group sends skip these three checks and fall through to the pending checks below.
        !group && sealedWaiting -> State.SEALED_WAITING
        delayed -> State.SENDING
        queued -> State.WAITING
        // Placed after delayed and queued, so a pending group send still gets a caption.
        group -> State.NONE
        else -> State.SENT
    }

    /**
     * Words in the carrier's voice when [carrier] is on, plain otherwise. Null when there is nothing
     * to show.
     */
    fun label(state: State, carrier: Boolean, words: (Int) -> String, sealedLabel: String): String? =
        when (state) {
            State.NONE -> null
            State.NOT_SENT -> words(R.string.compose_not_sent)
            State.READ ->
                if (carrier) "✓✓ " + words(R.string.chat_status_opened) else words(R.string.chat_status_read)
            State.DELIVERED ->
                if (carrier) "✓✓ " + words(R.string.chat_status_landed) else words(R.string.chat_status_delivered)
            // The wording comes from the caller, not a string resource; carrier mode only adds the
            // hourglass.
            State.SEALED_WAITING ->
                if (carrier) "⏳ $sealedLabel" else sealedLabel
            State.SENDING -> {
                val label = words(R.string.ptr_sending)
                if (carrier) "⏳ $label" else label
            }
            // Unlike SENDING, the hourglass shows in both wordings; only the word changes.
            State.WAITING ->
                "⏳ " + words(if (carrier) R.string.chat_status_circling else R.string.chat_status_waiting)
            State.SENT ->
                if (carrier) "✓ " + words(R.string.chat_status_in_flight) else words(R.string.chat_status_sent)
        }
}
