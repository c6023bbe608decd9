/*
 * Holds the results of the SMS setup checks and works out the current setup stage from them. The
 * checks in stage run in a fixed order, so the first one that fails decides the stage. canStart
 * also accepts several active lines when none is the default.
 */
package com.renvotro.midnightmessenger.carrier

/** Immutable, side-effect-free result returned by Android interface and line checks. */
internal data class SmsSetupSnapshot(
    val roleAvailable: Boolean,
    val defaultApp: Boolean,
    val readAllowed: Boolean,
    val sendAllowed: Boolean,
    val receiveAllowed: Boolean,
    val phoneAllowed: Boolean,
    val activeLines: Int?,
    val defaultLineActive: Boolean?,
) {
    init {
        // Null means the line count could not be read. A negative count fails at construction.
        require(activeLines == null || activeLines >= 0)
    }

    val smsAllowed: Boolean
        get() = readAllowed && sendAllowed && receiveAllowed

    val stage: SmsSetupStage
        get() = when {
            !roleAvailable -> SmsSetupStage.UNSUPPORTED
            !defaultApp -> SmsSetupStage.DEFAULT_APP
            !smsAllowed -> SmsSetupStage.SMS_PERMISSION
            !phoneAllowed -> SmsSetupStage.LINE_PERMISSION
            activeLines == null -> SmsSetupStage.UNKNOWN_LINE
            activeLines == 0 -> SmsSetupStage.NO_LINE
            activeLines == 1 -> SmsSetupStage.CONFIGURED
            // This is reached only with two or more lines. For example, activeLines = 2 with
            // defaultLineActive = false gives CHOOSE_LINE.
            defaultLineActive == null -> SmsSetupStage.UNKNOWN_LINE
            !defaultLineActive -> SmsSetupStage.CHOOSE_LINE
            else -> SmsSetupStage.CONFIGURED
        }

    val canStart: Boolean
        get() = stage == SmsSetupStage.CONFIGURED || stage == SmsSetupStage.CHOOSE_LINE

    /**
     * Hides every field value, so logging a snapshot reveals no permission or line details.
     */
    override fun toString(): String = "SmsSetupSnapshot(redacted)"
}
