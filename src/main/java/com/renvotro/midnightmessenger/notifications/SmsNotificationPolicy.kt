/*
 * Builds and parses the deep-link URI that SMS alerts carry, and combines the gates that decide
 * whether an alert is posted.
 */
package com.renvotro.midnightmessenger.notifications

object SmsNotificationPolicy {
    const val OPEN_ACTION = "com.renvotro.midnightmessenger.OPEN_SMS"
    private const val PREFIX = "midnight-select://sms/thread/"
    /**
     * The ID must start with 1–9 and has 1 to 19 digits, so "thread/0" and "thread/007" never
     * match.
     */
    private val route = Regex("""midnight-select://sms/thread/([1-9][0-9]{0,18})""")

    fun threadId(action: String?, uri: String?): Long? {
        if (action != OPEN_ACTION || uri == null || uri.length > 64) return null
        // A 19-digit value above Long.MAX_VALUE still matches the pattern, but toLongOrNull
        // returns null for it, so the result is null.
        val value = route.matchEntire(uri)?.groupValues?.get(1)?.toLongOrNull() ?: return null
        return value.takeIf { it > 0 }
    }

    fun uri(threadId: Long): String {
        require(threadId > 0)
        return "$PREFIX$threadId"
    }

    fun shouldPost(
        optedIn: Boolean,
        permissionGranted: Boolean,
        conversationVisible: Boolean,
        threadId: Long
    ): Boolean = optedIn && permissionGranted && !conversationVisible && threadId > 0
}
