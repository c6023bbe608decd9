package com.renvotro.midnightmessenger.notifications

/** A kind of alert, seen from Do Not Disturb. */
enum class QuietAlertKind {

    /** A direct message from one account to us. */
    DIRECT_MESSAGE,

    /** A message in a group. */
    GROUP_MESSAGE,

    /** A message in a community. Never permitted to buzz in, even for a sender you know. */
    COMMUNITY_MESSAGE,

    /** A text on the carrier (SMS / MMS). */
    CARRIER_TEXT,

    /** An incoming voice or video call. */
    CALL,

    /** A reminder that came due. */
    REMINDER,
}
