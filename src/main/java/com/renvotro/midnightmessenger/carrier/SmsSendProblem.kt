/*
 * Lists the reasons a send can be refused, each with the hint text shown to the user. opensSetup
 * is true for access, line and availability problems, and false for recipient, text and
 * changed-plan problems.
 */
package com.renvotro.midnightmessenger.carrier

enum class SmsSendProblem(val hint: String) {
    DEFAULT_APP(
        "Android has not confirmed CarrierMSG as the SMS app. Open SMS setup to check access.",
    ),
    SMS_PERMISSION("SMS permission is missing. Open SMS setup to allow access."),
    INVALID_RECIPIENT("Choose one valid phone number for this SMS."),
    BLANK_TEXT("Add some text before sending."),
    /**
     * The 10,000-character limit here matches the one enforced by SmsSendPlanPolicy.validateText.
     */
    TOO_LONG("Shorten this text to 10,000 characters or fewer."),
    SIM_REQUIRED("Choose a mobile line to send this message."),
    SIM_UNAVAILABLE("Your selected mobile line is unavailable. Choose an active line."),
    SIM_CHANGED("Your sending SIM changed. Review the line below and tap Send again."),
    PARTS_CHANGED("The SMS part count changed. Review the text and tap Send again."),
    UNAVAILABLE("SMS checking is unavailable. Check your phone's SMS setup and try again.");

    /**
     * True for five of the ten entries; every entry not listed falls to false.
     */
    val opensSetup: Boolean
        get() = when (this) {
            DEFAULT_APP,
            SMS_PERMISSION,
            SIM_REQUIRED,
            SIM_UNAVAILABLE,
            UNAVAILABLE,
            -> true
            else -> false
        }
}
