package com.renvotro.midnightmessenger.notifications

/**
 * Every notification id this app posts, in one place.
 */
object NotificationIds {
    // Foreground / call infrastructure.
    const val RING_SERVICE = 4300
    /**
     * Ids must not collide, singles or ranges. Posting with an id already showing replaces that
     * notification.
     */
    const val INCOMING_CALL = 4302

    /** The posted alert reporting an incoming call that was missed. */
    const val MISSED_CALL = 6302

    // Incoming text.
    const val TEST_ALERT = 4210
    const val MESSAGES = 4201

    /** One per loft. */
    val LOFTS = 6400..6464

    /**
     * LOFTS covers 6400 to 6464 inclusive, 65 ids. CAR covers 1000.
     */
    const val QUIET_DIGEST = 4411
    const val GUARDIAN_HELPER = 4202
    const val GUARDIAN_NOTICE = 4203

    /** DIY car-test rings. */
    val CAR = 7000..7999

    /** Every single id the app posts. */
    val singles = listOf(
        MESSAGES,
        GUARDIAN_HELPER,
        GUARDIAN_NOTICE,
        TEST_ALERT,
        RING_SERVICE,
        INCOMING_CALL,
        4303,
        4304,
        QUIET_DIGEST,
        MISSED_CALL,
    )

    /** Every range of ids the app posts. */
    val ranges = listOf(LOFTS, CAR)
}
