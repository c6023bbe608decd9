package com.renvotro.midnightmessenger.media

/** Erasing has two deliberate gates: a long press arms it, release inside the trash target confirms it. */
object SensitiveMediaErasePolicy {
    fun evaluate(
        longPressActivated: Boolean,
        releasedInsideTrashTarget: Boolean,
    ): SensitiveMediaEraseDecision = if (longPressActivated && releasedInsideTrashTarget) {
        SensitiveMediaEraseDecision.ERASE
    } else {
        // Releasing outside the trash target cancels, even after a long press.
        SensitiveMediaEraseDecision.KEEP
    }
}
