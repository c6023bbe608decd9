package com.renvotro.midnightmessenger.notifications

/**
 * How one message arriving in the inbox is meant to be surfaced.
 *
 *  - **Nothing.** There is nothing to show, or a tick was given only a moment ago.
 *  - **A softer tick.** The app is on screen, so the message reaches you there; a ring per
 *    message would be too much.
 *  - **The full notification.** Nobody is looking at the app.
 *
 * Which of those a caller gets is [how]. Whether a message is worth alerting for at all is
 * the much simpler [alerts].
 */
object MessageAlertPolicy {

    /**
     * Messages arriving closer together than this after a tick get no second tick.
     */
    const val TICK_GAP_MILLIS = 2_000L

    enum class How {
        /** Do nothing at all. */
        NOTHING,

        /** Tick the conversation that is already on screen. */
        TICK,

        /** The app is not on screen — post a full notification. */
        NOTIFY,
    }

    /**
     * Whether this message should reach the user's attention at all: only incoming messages
     * of the expected kind do, never our own outgoing ones.
     */
    fun alerts(kind: Int, messageKind: Int, outgoing: Boolean): Boolean =
        !outgoing && kind == messageKind

    /**
     * The order of the checks matters. An empty count never alerts, and an off-screen app always
     * gets NOTIFY whatever the tick gap. With lastTick 10,000: now 11,500 gives NOTHING, now
     * 12,000 gives TICK, and now 9,000 gives TICK.
     */
    fun how(count: Int, appOnScreen: Boolean, now: Long, lastTick: Long): How = when {
        count <= 0 -> How.NOTHING
        // Nobody is looking at the app: a full notification.
        !appOnScreen -> How.NOTIFY
        // We have just ticked already (a clock that went backwards does not count).
        now - lastTick < TICK_GAP_MILLIS && now >= lastTick -> How.NOTHING
        else -> How.TICK
    }
}
