package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Base64
import com.renvotro.midnightmessenger.signalpilot.FileMessages
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object ChatExtrasStore {
  internal val mutableQueue = MutableStateFlow(ScheduledQueue())

  @Volatile var lastRemoveWasSent: Boolean = false
    private set

  private const val SCHEDULED_MEDIA = "scheduled-media/"

  enum class Held {
    RELAY,

    PHONE,

    NOT_SCHEDULED,

    WHEN_ONLINE
  }

  private fun readPhoto(context: Context, name: String): PreparedMedia? {
    val json = JSONObject(read(context, SCHEDULED_MEDIA + name) ?: return null)
    val bytes = Base64.decode(json.getString("bytes"), Base64.NO_WRAP)
    val thumb = json.optString("thumb").takeIf(
        String::isNotEmpty)?.let { Base64.decode(it, Base64.NO_WRAP) }
    // An unsendable mime type is treated like a missing file.
    val mime = json.getString("mime").takeIf { FileMessages.isSendable(it) }
        ?: return null
    val duration = if (json.has("duration")) json.getLong("duration") else null
    return PreparedMedia(bytes, mime, thumb, duration,
        json.optString("name").ifEmpty { null })
  }

  private suspend fun markSent(come: Context, message: ScheduledMessage,
      continueSeries: Boolean = true) {
    val thread = if (message.isGroup) message.conversationId.removePrefix("group:") else message.conversationId
    SignalMessaging.recordScheduledSent(
        come, thread, message.text, message.sendAt, message.timer, message.blob, message.isGroup)
    // The next occurrence is scheduled only when the queue accepted the sent mark and the series
    // should continue.
    if (!updateQueue(come) { it.sent(message.id) } || !continueSeries) return
    scheduleNext(come, message)
  }

  private suspend fun scheduleNext(context: Context, message: ScheduledMessage) {
    val next = message.nextOccurrence(System.currentTimeMillis()) ?: return

    val held = scheduleAnywhere(context, message.conversationId, message.text, next, repeat = message.repeat, first = message.first)
    // Nothing took the next occurrence, so it is scheduled locally.
    if (held == Held.NOT_SCHEDULED) {
      schedule(context, message.conversationId, message.text, next, repeat = message.repeat, first = message.first)
    }
  }

  /**
   * Hands every due, relay-eligible message to the relay; if the queue entry can no longer be
   * updated, the relay copy is cancelled again.
   */
  private suspend fun promoteRepeats(come: Context) {
    val queue = mutableQueue.value
      .promotable(System.currentTimeMillis())
    if (queue.isEmpty()) return
    if (!checkRelay(come)) return

    // Re-reads the queue because checkRelay suspends and the queue may change meanwhile; the
    // earlier read only skips the relay check when nothing is due.
    for (message in mutableQueue.value.promotable(System.currentTimeMillis())) {
      if (!relayEligible(message.conversationId, photo = false)) continue
      val group = message.conversationId.takeIf { it.startsWith("group:") }?.removePrefix("group:")
      val outcome = (if (group != null) {
          SignalMessaging.scheduleGroupOnRelay(come, group,
              message.text, message.sendAt)
        } else {
          SignalMessaging.scheduleOnRelay(come, message.conversationId, message.text, message.sendAt)
        }) as? SignalAccount.ScheduleResult.Held ?: continue
      if (!updateQueue(come) {
            it.update(message.id) { queued -> queued.copy(
              sendAt = outcome.sentAt, relayId = outcome.relayId,
              timer = outcome.timer, stamp = outcome.stamp) }
          }) {
        // The queue entry could not take the relay id, so the relay copy is withdrawn rather than
        // left untracked.
        SignalMessaging.cancelOnRelay(come, outcome.relayId)
      }
    }
  }
}
