package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Looks up what the user typed and either completes linking ([onLink] with the name to use and the account id) or
 *  reports why it couldn't: no one by that name ([R.string.call_contact_no_account_check_spelling] — spelling), or the
 *  user's own name ([R.string.call_find_own_username]). Clears [busy] and, on a match, [typed]. */
private suspend fun lookupLinkContact(
    context: Context, wanted: String, onLink: (String, String) -> Unit,
    busy: MutableState<Boolean>, note: MutableState<String?>, typed: MutableState<String>,
) {
    // A failed lookup is reported with its own message rather than as no match; cancellation propagates.
    val found = try {
        SignalMessaging.findContact(context, wanted)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        busy.value = false
        note.value = e.localizedMessage ?: e.toString()
        return
    }
    // Cleared before branching, so busy never stays set once the lookup completes.
    busy.value = false
    when {
        found == null ->
            note.value = context.getString(R.string.call_contact_no_account_check_spelling, wanted)
        found.accountId == SignalMessaging.myAccountId() ->
            note.value = context.getString(R.string.call_find_own_username)
        else -> {
            // Falls back to the typed text when the match has no username.
            onLink(found.username ?: wanted, found.accountId)
            // Typed text is kept on failure so the user can correct it.
            typed.value = ""
        }
    }
}
