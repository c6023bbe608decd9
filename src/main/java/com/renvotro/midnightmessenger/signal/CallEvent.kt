package com.renvotro.midnightmessenger.signal

/**
 * the events that drive the call phase machine in [CallLifecycle.next]. dismiss clears a call
 * parked in [CallPhase.ENDED].
 */
enum class CallEvent { PLACE, OFFER_IN, ANSWERED, CONNECTED, END, DISMISS }
