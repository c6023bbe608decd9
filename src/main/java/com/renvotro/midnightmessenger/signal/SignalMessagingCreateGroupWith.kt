package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R

/** Start a new group called [name] with the given account IDs as members. */
suspend fun SignalMessaging.createGroupWith(accountIds: List<String>, context: Context, name: String): Result<String> {
    // Drop blank IDs and our own, then duplicates.
    val me = myAccountId()
    val members = accountIds.filter { it.isNotBlank() && it != me }.distinct()
    // With no one left to add, this fails before taking the lock or calling the server.
    if (members.isEmpty()) return Result.failure(IllegalArgumentException(  words(R.string.notif_err_add_username)))
    val id = locked(context) { it.createGroup(name, members).id }
    // A null id falls back to lastError, then to the generic text.
    return id?.let { Result.success(it) } ?: Result.failure(IllegalStateException(  lastError ?: words(R.string.notif_err_create_group)))
}
