package com.renvotro.midnightmessenger.privacy

/**
 * initial ignores its arguments and returns MESSAGES; launcher requires MAIN, exactly the launcher
 * category and no payload.
 */
object FirstAccountLaunchPolicy {

    fun initial(firstInstall: Long, lastUpdate: Long): AccountLaunchMode = AccountLaunchMode.MESSAGES

    fun launcher(action: String?, categories: Set<String>?, hasPayload: Boolean): Boolean =
        action == "android.intent.action.MAIN" &&
            categories == setOf("android.intent.category.LAUNCHER") &&
            !hasPayload
}
