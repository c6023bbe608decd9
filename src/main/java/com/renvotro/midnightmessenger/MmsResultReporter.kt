package com.renvotro.midnightmessenger

/** Turns the outcome of an MMS hand-off into a message for the caller. */
internal class MmsResultReporter(
    private val activity: MainActivity,
    private val onResult: (String) -> Unit,
    private val result: Result<*>,
) {
    fun report() {
        // A success reports the handed-off message.
        onResult(if (result.isSuccess) activity.getString(R.string.main_mms_handed_to_android) else activity.getString(R.string.main_mms_could_not_start))
    }
}
