package com.renvotro.midnightmessenger.calling

/**
 * Given what is connected, which route to take and which one a tap moves to next.
 */
object AudioRoutePlan {

    /** Routes with duplicate keys dropped, in kind order: earpiece, speaker, wired, then Bluetooth. */
    fun ordered(available: List<AudioRouteOption>): List<AudioRouteOption> =
        available.distinctBy { it.key }.sortedBy { it.kind.ordinal }

    /**
     * The routes a tap cycles through, in order: earpiece -> speaker -> headset -> earpiece.
     * Wired and Bluetooth collapse to one headset slot, wired when both are connected.
     */
    private fun slots(available: List<AudioRouteOption>): List<AudioRouteOption> {
        // distinctBy keeps the first route with a given key, and the stable sort keeps that order
        // within a kind.
        val plan = ordered(available)
        val speaker = plan.firstOrNull { it.kind == AudioRouteKind.SPEAKER }
        val ear = plan.firstOrNull { it.kind == AudioRouteKind.EARPIECE }
        val headset = plan.firstOrNull { it.kind == AudioRouteKind.WIRED }
            ?: plan.firstOrNull { it.kind == AudioRouteKind.BLUETOOTH }
        return listOfNotNull(ear, speaker, headset)
    }

    /** The route a tap moves to: the slot after the current one, wrapping around. */
    fun next(current: AudioRouteOption?, available: List<AudioRouteOption>): AudioRouteOption? {
        val slots = slots(available)
        if (slots.isEmpty()) return null
        // A null current route, or one no longer offered (indexOfFirst gives -1), both restart at
        // slot 0.
        val at = when {
            current == null -> -1
            // Any headset matches the headset slot, even a Bluetooth route shown there as wired.
            current.headset -> slots.indexOfFirst { it.headset }
            else -> slots.indexOfFirst { it.kind == current.kind }
        }
        // With slots [earpiece, speaker, headset] and speaker current at index 1, (1 + 1) % 3
        // picks the headset. From the headset, (2 + 1) % 3 returns to the earpiece.
        val candidate = slots[(at + 1) % slots.size]
        // Landing back on the current route picks the first other slot instead, or null if there is none.
        return if (candidate.key == current?.key) slots.firstOrNull { it.key != current?.key } else candidate
    }

    /** Where a call sits before the person has touched anything: headset, then the slot the call asked for. */
    fun preferred(video: Boolean, available: List<AudioRouteOption>): AudioRouteOption? {
        // An empty list gives null, and any non-empty list always yields a route.
        val plan = ordered(available)
        return plan.firstOrNull { it.kind == AudioRouteKind.WIRED }
            ?: plan.firstOrNull { it.kind == AudioRouteKind.BLUETOOTH }
            ?: plan.firstOrNull { it.kind == if (video) AudioRouteKind.SPEAKER else AudioRouteKind.EARPIECE }
            ?: plan.firstOrNull()
    }

    /**
     * The route the call should say it has moved to, or null. Only a change the person did not pick
     * themselves is announced.
     */
    fun announce(
        before: AudioRouteOption?,
        now: AudioRouteOption?,
        pickedByUser: Boolean,
    ): AudioRouteOption? =
        if (!pickedByUser && now != null && before != null && before.key != now.key) now else null
}
