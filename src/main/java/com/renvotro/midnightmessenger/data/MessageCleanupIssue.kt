/*
 * Lists the reasons cleanup can stop, each with an explanation string for the user; a
 * MessageCleanupException carries one of them as its issue.
 */
package com.renvotro.midnightmessenger.data

enum class MessageCleanupIssue(val explanation: String) {
    SMS_ACCESS(
        "Keep CarrierMSG as your default SMS app, then retry cleanup."
    ),
    PROVIDER_CHANGED(
        "A phone-storage copy changed. It remains hidden here; cleanup will check it again later."
    ),
    LOCAL_STORAGE(
        "Some local copies couldn't be safely matched or removed. They remain hidden here."
    ),
    RETRY_LATER(
        "Phone storage is temporarily unavailable. Try cleanup again later."
    )
}
