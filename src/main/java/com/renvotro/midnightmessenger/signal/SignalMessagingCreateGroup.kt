package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * Create a group named [name] from the given @usernames. Every username must
 * resolve to a contact; otherwise the call fails and names the missing one.
 */
suspend fun createGroup(usernames: List<String>, context: Context, name: String): Result<String> {
    // Normalizes so " @Alice" and "alice" become one entry; blanks are dropped.
    val usernames = usernames.map { it.trim().lowercase().removePrefix("@") }
        .filter { it.isNotEmpty() }.distinct()
    // Non-local return: the first unknown username fails the whole call.
    val members = usernames.map { u ->
        SignalMessaging.findContact(context, u)?.accountId
            ?: return Result.failure(
                IllegalArgumentException(SignalMessaging.words(R.string.notif_err_no_one_called, u))
            )
    }
    // Reached only when every input was blank.
    if (members.isEmpty()) {
        return Result.failure(IllegalArgumentException(SignalMessaging.words(R.string.notif_err_add_username)))
    }
    val id = SignalMessaging.locked(context) { acc -> acc.createGroup(name, members).id }
    // A null id means creation failed; lastError is preferred when set.
    return id?.let { Result.success(it) } ?: Result.failure(
        IllegalStateException(SignalMessaging.lastError ?: SignalMessaging.words(R.string.notif_err_create_group))
    )
}
