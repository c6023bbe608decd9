/*
 * Turns the outcome of adding an MMS attachment into one localized message string and passes it to
 * onResult exactly once.
 */
package com.renvotro.midnightmessenger

internal suspend fun MainActivity.deliverMmsResult(
    onResult: (String) -> Unit,
    result: Result<Pair<*, String>>
) {
    onResult(
        result.fold(
            onSuccess = { (_, status) ->
                getString(
                    when (status) {
                        "READY" -> R.string.main_mms_attachment_added
                        "QUEUED" -> R.string.main_mms_preparing_video
                        else -> R.string.main_mms_choose_smaller
                    }
                )
            },
            onFailure = { getString(R.string.main_mms_add_failed) }
        )
    )
}
