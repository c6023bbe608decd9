/*
 * Lists the setup stages that SmsSetupSnapshot.stage can return. Each stage carries a title and an
 * explanation for the user.
 */
package com.renvotro.midnightmessenger.carrier

/** Setup steps for SMS, each with a title and an explanation shown to the user. */
internal enum class SmsSetupStage(val title: String, val detail: String) {
    /**
     * Chosen first, before any permission is checked, when the device offers no default SMS role.
     */
    UNSUPPORTED(
        "SMS role unavailable",
        "This Android device is not offering the default SMS role.",
    ),
    DEFAULT_APP(
        "Choose CarrierMSG for SMS",
        "Android must make CarrierMSG the default SMS app to receive carrier texts here.",
    ),
    SMS_PERMISSION(
        "Allow SMS access",
        "Reading, sending and receiving SMS each need Android permission.",
    ),
    LINE_PERMISSION(
        "Check your mobile line",
        "Phone permission lets this screen check active SIM/eSIM lines and the default sending line.",
    ),
    /**
     * Chosen when the line count is unknown. It is also chosen when several lines are active but
     * it is unknown whether the default line is one of them.
     */
    UNKNOWN_LINE(
        "Mobile line not checked",
        "Line information could not be read. Refresh or review phone settings.",
    ),
    NO_LINE(
        "No active mobile line found",
        "Enable your SIM or eSIM in phone settings, then refresh. Carrier activation is not verified here.",
    ),
    /**
     * Several lines are active and the default is not among them. canStart still lets sending
     * begin.
     */
    CHOOSE_LINE(
        "Choose a sending line",
        "More than one mobile line is active. Choose one in your message, or set your phone's default for texts.",
    ),
    /**
     * Exactly one active line, or several with the default line active.
     */
    CONFIGURED(
        "Ready to try SMS",
        "SMS access and a sending line are available. A real send and reply are still needed to test carrier service.",
    ),
}
