package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one prepared file to the group without a caption and returns the error
 * text, if any. `screenExisting` is the sender's adult flag; [AdultMediaPolicy]
 * decides whether the file's type is screened.
 */
internal suspend fun resolveGroupMediaSend(
    prepared: PreparedMedia,
    screenExisting: Boolean,
    context: Context,
    groupId: String,
    adultTimerSeconds: MutableState<Int>,
): String? {
    // Screening needs both the sender flag and a screened mime type; otherwise the file is sent
    // with no timer.
    val screen = screenExisting && AdultMediaPolicy.isScreenedMedia(prepared.mime)
    // Exceptions from the timer lookup or the send become the generic failure text.
    return try {
        val disappear = if (screen) {
            // The post timer also takes the group's own disappearing timer into account.
            AdultMediaPolicy.postTimer(
                chosen = adultTimerSeconds.value,
                chatTimer = SignalMessaging.timer(groupId),
            )
        } else {
            null
        }
        SignalMessaging.sendGroupMedia(
            context,
            groupId,
            prepared,
            caption = null,
            disappearSeconds = disappear,
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        context.getString(R.string.comm_file_send_failed)
    }
}
