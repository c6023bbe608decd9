package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * "Keep it on my device": builds a [Keepsake] snapshot of [entry] — a null [chatName] is
 * coalesced to "" — records it, then stores a message describing the outcome in [kept].
 * The sheet stays open afterward.
 */
internal suspend fun keepAndAnnounce(
    context: Context,
    chat: String,
    chatName: String?,
    authorId: String,
    author: String,
    entry: ChatEntry,
    kept: MutableState<String?>,
) {
    // kept is set on every outcome, including failure.
    kept.value = Keepsakes.keep(context, chat, chatName, authorId, author, entry)
}

/**
 * Records a [Keepsake] snapshot of [entry] in [KeepsakeStore] and returns the words for the
 * outcome (kept, already kept, the book is full, or it could not be stored). Declared beside
 * [Keepsakes] rather than in it, which stays pure.
 */
internal suspend fun Keepsakes.keep(
    context: Context,
    chat: String,
    chatName: String?,
    authorId: String,
    author: String,
    entry: ChatEntry,
): String {
    // The keep time comes from the clock at call time, separate from entry.at; a null entry.text
    // is stored as "".
    val result = KeepsakeStore.keep(
        context,
        Keepsake(
            chat,
            chatName.orEmpty(),
            authorId,
            author,
            entry.text.orEmpty(),
            entry.at,
            System.currentTimeMillis(),
        ),
    )
    // A null result means the keepsake could not be stored.
    val msgRes = when (result) {
        // With no else branch, every possible result must map to a string resource, or this will
        // not compile.
        null -> R.string.keep_failed
        Keepsakes.Added.KEPT -> R.string.keep_done
        Keepsakes.Added.ALREADY -> R.string.keep_already
        Keepsakes.Added.FULL -> R.string.keep_full
    }
    return context.getString(msgRes)
}
