package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase

/** Whether the wallet connection has reached [MidnightConnectionPhase.READY]. */
internal suspend fun isPhaseReady(phase: MidnightConnectionPhase): Boolean =
    phase == MidnightConnectionPhase.READY
