package com.renvotro.midnightmessenger.signal

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ScheduledQueue(val items: List<ScheduledMessage> = emptyList()) {

    /**
     * Adds [message] in send-time order, or returns null when it is refused: blank text on a
     * non-photo, overlong text, a full queue, an id already present, a blob without a relay id
     * or over [MAX_BLOB_CHARS], a bad media file name, a repeating photo, or a send time under a
     * minute or past the horizon out. When-online copies skip the time checks but must be text
     * only, not on the relay and not repeating.
     */
    fun add(message: ScheduledMessage, now: Long): ScheduledQueue? {
        // These checks apply to when-online copies too.
        if ((message.text.isBlank() && !message.isPhoto) ||
            message.text.length > MAX_TEXT || items.size >= MAX_ITEMS ||
            items.any { it.id == message.id }
        ) return null
        if (message.whenOnline) {
            // Text only, not yet on the relay, no repeat.
            if (message.isPhoto || message.onRelay || message.repeat != null) return null
            // A new row always starts unfailed. The sort is stable, so rows with equal times keep
            // insertion order.
            return copy((items + message.copy(failed = false)).sortedBy { it.sendAt })
        }
        if (message.blob != null && (message.relayId == null || message.blob.length > MAX_BLOB_CHARS)) return null
        if (message.mediaFile != null && !isMediaFileName(message.mediaFile)) return null
        if (message.repeat != null && message.isPhoto) return null
        // A repeating copy not yet on the relay may sit up to 370 days out.
        val horizon = if (message.repeat != null && message.relayId == null) 370 * 86_400_000L else MAX_DELAY_MS
        // Both bounds are inclusive: exactly one minute out and exactly at the horizon are
        // accepted.
        if (message.sendAt < now + MIN_DELAY_MS || message.sendAt > now + horizon) return null
        return copy((items + message.copy(failed = false)).sortedBy { it.sendAt })
    }

    /** Every row for one chat, regardless of phase. */
    fun forChat(conversationId: String): List<ScheduledMessage> = items.filter { it.conversationId == conversationId }

    /** Offline copies whose moment has come. */
    fun due(now: Long): List<ScheduledMessage> = items.filter {
        !it.failed && !it.onRelay && !it.whenOnline && it.sendAt <= now }

    /** When-online copies that have not failed. */
    fun waitingForConnection(): List<ScheduledMessage> = items.filter { it.whenOnline && !it.failed }

    /** Relay-held copies that should have left the server by now, given one grace window past
        their moment. */
    fun releasedByNow(now: Long): List<ScheduledMessage> = items.filter {
        // Due at 1_000_000 means released from 1_020_000 on.
        !it.failed && it.onRelay && it.sendAt + RELEASE_GRACE_MS <= now }

    /** Earliest moment worth waking for: offline copies at their own time, relay-held copies at
        their grace deadline. Null when nothing is pending. */
    fun nextAt(): Long? = items.filter { !it.failed && !it.whenOnline }.map {
        when {
            it.onRelay -> it.sendAt + RELEASE_GRACE_MS
            // A repeating copy wakes 29 days ahead of its moment.
            it.repeat != null && it.sendAt - 2_505_600_000L > 0 ->
                minOf(it.sendAt, it.sendAt - 2_505_600_000L)
            else -> it.sendAt
        }
    }.minOrNull()

    /**
     * Repeating copies not yet on the relay whose send time is within 29 days, due or not.
     * Photos are excluded.
     */
    fun promotable(now: Long): List<ScheduledMessage> = items.filter {
        // The same 29-day window that nextAt wakes for, so a wake always finds something to
        // promote.
        it.repeat != null && !it.failed && !it.onRelay && !it.isPhoto &&
            it.sendAt <= now + 2_505_600_000L
    }

    /** Relay-held copies to [peer] that have not failed. */
    fun relayHeldFor(peer: String): List<ScheduledMessage> =
        items.filter { it.onRelay && !it.failed && it.conversationId == peer }

    /** Relay-held group copies that have not failed. */
    fun relayHeldGroups(): List<ScheduledMessage> =
        items.filter { it.onRelay && !it.failed && it.isGroup }

    /** Applies [change] to the row [id], keeping its id. Null when no such row exists. */
    fun update(id: String, change: (ScheduledMessage) -> ScheduledMessage): ScheduledQueue? {
        if (items.none { it.id == id }) return null
        // The id is put back after [change], so a change can never rename a row or make two rows
        // share an id.
        return copy(items.map { if (it.id == id) change(it).copy(id = it.id) else it })
    }

    /** Counts one group send for each held relay copy in [conversationId]; also returns the ids
        that have reached 500 sends. */
    fun countGroupSend(conversationId: String): Pair<ScheduledQueue, List<String>> {
        val capped = mutableListOf<String>()
        val next = items.map {
            if (!it.onRelay || it.failed || it.conversationId != conversationId) it else {
                val n = it.copy(groupSends = it.groupSends + 1)
                // The count only grows, so an id at or past 500 is returned again on every later
                // call while it stays held.
                if (n.groupSends >= 500) capped += it.id
                n
            }
        }
        return copy(next) to capped
    }

    /** Drops the row [id]. */
    fun sent(id: String): ScheduledQueue = copy(items.filter { it.id != id })

    /** Same as [sent]. */
    fun remove(id: String): ScheduledQueue = sent(id)

    /** Marks the row [id] failed, keeping it in the queue. */
    fun failed(id: String): ScheduledQueue = copy(items.map {
        // An unknown id leaves the queue unchanged.
        if (it.id == id) it.copy(failed = true) else it })

    /** Replaces the text of row [id], leaving everything else untouched. Null when the row is
        missing, the text is blank on a non-photo, or the text is too long. */
    fun editText(id: String, text: String): ScheduledQueue? {
        val item = items.firstOrNull { it.id == id } ?: return null
        if ((text.isBlank() && !item.isPhoto) || text.length > MAX_TEXT) return null
        return copy(items.map { if (it.id == id) it.copy(text = text) else it })
    }

    fun encode(): String = JSONObject().put("v", 1).put("items", JSONArray(items.map { m ->
        JSONObject().put("id", m.id).put("chat", m.conversationId).put("text", m.text)
            .put("at", m.sendAt).put("failed", m.failed).putOpt("media", m.mediaFile)
            .putOpt("relay", m.relayId).apply {
                // Zero timer and gsends are left out; decode reads a missing value as 0, so they
                // round-trip.
                if (m.timer > 0) put("timer", m.timer); putOpt("blob", m.blob)
                putOpt("mime", m.mime); putOpt("stamp", m.stamp)
                if (m.groupSends > 0) put("gsends", m.groupSends)
                // "first" is only written for repeating rows; decode falls back to "at" when it is
                // absent.
                m.repeat?.let { put("rep", it.code); put("first", m.first) }
                if (m.whenOnline) put("online", true)
            }
    })).toString()

    companion object {
        const val MIN_DELAY_MS = 60_000L
        /** 30 days: the furthest a non-repeating schedule reaches out. */
        const val MAX_DELAY_MS = 30L * 24 * 60 * 60 * 1000
        const val MAX_TEXT = 4_000
        const val MAX_ITEMS = 200
        /** Longest blob accepted, on add and on decode. */
        const val MAX_BLOB_CHARS = 524_288

        /**
         * Reads a queue written by [encode]. At most [MAX_ITEMS] rows are read; rows with a bad
         * media name, a bad relay id, or a blob without a relay id or over [MAX_BLOB_CHARS] are
         * skipped.
         */
        fun decode(raw: String): ScheduledQueue {
            val arr = JSONObject(raw).getJSONArray("items")
            // The first MAX_ITEMS rows are taken before any are checked, so a skipped row does not
            // make room for a later one.
            return ScheduledQueue((0 until minOf(arr.length(), MAX_ITEMS)).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // A missing or empty field is read as absent.
                val media = o.optString("media").ifEmpty { null }
                val relay = o.optString("relay").ifEmpty { null }
                if (media != null && !isMediaFileName(media)) return@mapNotNull null
                if (relay != null && !RELAY_ID.matches(relay)) return@mapNotNull null
                val blob = o.optString("blob").ifEmpty { null }
                if (blob != null && (relay == null || blob.length > MAX_BLOB_CHARS)) return@mapNotNull null
                // A row missing id, chat, text or at throws, and the whole decode fails with it.
                ScheduledMessage(
                    o.getString("id"), o.getString("chat"), o.getString("text").take(MAX_TEXT),
                    o.getLong("at"), o.optBoolean("failed"), media, relay,
                    o.optInt("timer").coerceIn(0, 2_592_000), blob,
                    o.optString("mime").ifEmpty { null }?.take(100),
                    o.optString("stamp").ifEmpty { null }?.take(64),
                    o.optInt("gsends").coerceIn(0, 100_000),
                    Repeat.of(o.optString("rep")).takeIf { media == null && blob == null },
                    o.optLong("first", o.getLong("at")),
                    o.optBoolean("online") && media == null && blob == null && relay == null)
            }.sortedBy { it.sendAt })
        }

        fun isMediaFileName(name: String): Boolean =
            MEDIA_NAME.matches(name)

        /** The relay's capsule id format. */
        private val RELAY_ID = Regex("^[A-Za-z0-9_-]{22}$")

        /** A random UUID followed by ".photo", as made by [newMediaFileName]. */
        private val MEDIA_NAME = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.photo$")

        // UUID text is lowercase hex, so this name always passes isMediaFileName.
        fun newMediaFileName(): String = UUID.randomUUID().toString() + ".photo"

        /** What the relay's report on a held copy means: failed there, still waiting, or, when it
            reports neither, sent if the moment is at most a minute away and failed otherwise. */
        fun relayOutcome(m: ScheduledMessage, failedThere: Boolean?, now: Long): RelayOutcome = when {
            failedThere == true -> RelayOutcome.FAILED
            failedThere == false -> RelayOutcome.WAITING
            // With no report from the relay, a copy due 30 s from now counts as SENT, and one due
            // 2 minutes out counts as FAILED.
            m.sendAt <= now + MIN_DELAY_MS -> RelayOutcome.SENT
            else -> RelayOutcome.FAILED
        }

        /** 9:00 on the day after [now] in [zone]. */
        fun tomorrowMorning(now: Long, zone: java.util.TimeZone = java.util.TimeZone.getDefault()): Long =
            java.util.Calendar.getInstance(zone).run {
                // Calendar rolls the day over month and year ends, so 23:30 on 31 December gives
                // 09:00 on 1 January.
                timeInMillis = now; add(java.util.Calendar.DAY_OF_YEAR, 1)
                set(java.util.Calendar.HOUR_OF_DAY, 9); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                timeInMillis
            }

        /** Marker for "when you're next online". */
        const val WHEN_ONLINE = -1L

        /** Grace past its sendAt a relay-held copy gets before it counts as released. */
        const val RELEASE_GRACE_MS = 20_000L


        /** Whether the relay may hold a scheduled copy for this chat. */
        fun relayCanHold(isGroup: Boolean, isSelf: Boolean, media: Boolean, fanout: Boolean, attachments: Boolean): Boolean =
            // Never for self; media needs attachment support, groups also need fan-out.
            !isSelf && (if (isGroup) fanout && (!media || attachments) else !media || attachments)

    }
    /** Result of [relayOutcome]. */
    enum class RelayOutcome { WAITING, SENT, FAILED }
}
