package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Clear a report and bump the reload counter so the row drops. */
internal suspend fun clearReviewAndReload(
    context: Context,
    r: JSONObject,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) {
    // getString throws if the report lacks accountId, so nothing is cleared.
    val accountId = r.getString("accountId")
    val gone = SignalMessaging.clearReview(context, accountId)
    // Only success bumps the counter; a success leaves any earlier error showing.
    if (gone.isSuccess) reload.value = reload.value + 1
    gone.exceptionOrNull()?.let { error.value = it.message }
}
