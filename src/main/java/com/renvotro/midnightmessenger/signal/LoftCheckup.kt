package com.renvotro.midnightmessenger.signal

/**
 * The Loft checkup: a short account check-up presented as a checklist. [items] is pure (no
 * Android/Compose) so the insight logic is unit-testable and kept apart from the copy and the
 * rendering. Level and reason are emitted, not copy: text resolves at render time.
 *
 * Nothing here reads a clock: callers pass `now`.
 */
object LoftCheckup {

    /** Wait this many days before the first re-verification reminder. */
    const val FIRST_DELAY_DAYS = 7

    /** Then re-check this often. */
    const val INTERVAL_DAYS = 30

    /** A backup older than this reads as stale, not fresh. Measured against the `now` the caller
     *  passed in. */
    const val BACKUP_STALE_DAYS = 7

    /**
     * 24 × 60 × 60 × 1000 ms, a fixed length. Day counts here ignore time zones and
     * daylight-saving shifts.
     */
    const val DAY_MS = 86_400_000L

    /**
     * Whether the check-up wants attention again. [firstSeenAt] is when the protections were first
     * checked ([lastDoneAt] null) — re-check after [FIRST_DELAY_DAYS]. [lastDoneAt] is the time of
     * the last mark-done — re-check after [INTERVAL_DAYS]. A completion recorded more than a day in
     * the future (a backward clock jump) reads as due.
     */
    fun due(enabled: Boolean, firstSeenAt: Long?, lastDoneAt: Long?, now: Long): Boolean {
        // With no first-seen time, the check-up never started, so nothing is due.
        if (!enabled || firstSeenAt == null) return false
        // The boundary is inclusive. With firstSeenAt 0 and now 7 × DAY_MS, the check-up is due.
        if (lastDoneAt == null) return now - firstSeenAt >= FIRST_DELAY_DAYS * DAY_MS
        // Up to a day of clock skew is tolerated; a completion further in the future reads as due.
        if (lastDoneAt > now + DAY_MS) return true
        // Done on day 10, it comes due again on day 40.
        return now - lastDoneAt >= INTERVAL_DAYS * DAY_MS
    }

    /**
     * Declaration order drives the sort in items(): SUGGEST first, OK last. Reordering these
     * reorders the checklist.
     */
    enum class Level { SUGGEST, NOTE, OK }

    enum class Id {
        BACKUP, APP_LOCK, LINKED_DEVICES, READ_RECEIPTS, TYPING, HIDE_IP, SEALED_SENDER, SENDING, DND,
    }

    /** Why the backup item reads as it does. */
    enum class BackupReason { OFF, NEVER, PROBLEM, OLD }

    data class Item(
        val id: Id,
        val level: Level,
        val reason: BackupReason? = null,
        val days: Int? = null,
        val count: Int? = null,
        val forever: Boolean? = null,
        val undoSend: Boolean? = null,
    ) {
        /** Where a tapped row goes. */
        val target: Target get() = when (id) {
            Id.BACKUP -> Target.BACKUP
            Id.APP_LOCK -> Target.APP_LOCK
            Id.LINKED_DEVICES -> Target.ACCOUNT
            Id.READ_RECEIPTS, Id.TYPING, Id.HIDE_IP, Id.SEALED_SENDER -> Target.PRIVACY
            Id.SENDING -> Target.PRIVACY_TRICKS
            Id.DND -> Target.NOTIFICATIONS
        }
    }

    enum class Target { BACKUP, APP_LOCK, ACCOUNT, PRIVACY, PRIVACY_TRICKS, NOTIFICATIONS }

    data class Snapshot(
        val readReceipts: Boolean? = null,
        val typing: Boolean? = null,
        val devices: Int? = null,
        val backupOn: Boolean? = null,
        /** Millis of the last backup; null if never. */
        val backupAt: Long? = null,
        val backupProblem: Boolean = false,
        val appLock: Boolean? = null,
        val hideIp: Boolean? = null,
        val sealedSender: Boolean? = null,
        val delaySends: Boolean? = null,
        val undoSend: Boolean = false,
        val dnd: Boolean = false,
        val dndForever: Boolean = false,
    )

    /** Insights from most to least actionable, so a [Level.SUGGEST] floats to the top. Pure. */
    fun items(s: Snapshot, now: Long): List<Item> {
        val out = ArrayList<Item>()
        // Backup: only shown when Signal reports it.
        backup(s, now)?.let(out::add)
        // Security defaults.
        s.appLock?.let { out.add(Item(Id.APP_LOCK, if (it) Level.OK else Level.SUGGEST)) }
        s.devices?.let { d ->
            val linked = (d - 1).coerceAtLeast(0)
            out.add(Item(Id.LINKED_DEVICES, if (linked > 0) Level.NOTE else Level.OK, count = linked))
        }
        // Privacy sharing choices.
        s.readReceipts?.let { out.add(Item(Id.READ_RECEIPTS, if (it) Level.NOTE else Level.OK)) }
        s.typing?.let { out.add(Item(Id.TYPING, if (it) Level.NOTE else Level.OK)) }
        s.hideIp?.let { out.add(Item(Id.HIDE_IP, if (it) Level.OK else Level.NOTE)) }
        s.sealedSender?.let { out.add(Item(Id.SEALED_SENDER, if (it) Level.OK else Level.NOTE)) }
        s.delaySends?.let { out.add(Item(Id.SENDING, if (it) Level.OK else Level.NOTE, undoSend = s.undoSend)) }
        // Notifications: noted only while on.
        if (s.dnd) out.add(Item(Id.DND, Level.NOTE, forever = s.dndForever))

        // Stable sort: within a level, items keep the order they were added in.
        return out.sortedBy { it.level.ordinal }
    }

    private fun backup(s: Snapshot, now: Long): Item? {
        val on = s.backupOn ?: return null // Signal didn't report → skip the item.
        if (!on) return Item(Id.BACKUP, Level.SUGGEST, BackupReason.OFF)
        if (s.backupProblem) return Item(Id.BACKUP, Level.SUGGEST, BackupReason.PROBLEM)
        val at = s.backupAt ?: return Item(Id.BACKUP, Level.SUGGEST, BackupReason.NEVER)
        // Floors to whole days, and a future backup time counts as 0. A backup 6.9 days old reads
        // as 6 days, still OK.
        val days = ((now - at).coerceAtLeast(0L) / DAY_MS).toInt()
        if (days >= BACKUP_STALE_DAYS) {
            return Item(Id.BACKUP, Level.SUGGEST, BackupReason.OLD, days = days)
        }
        return Item(Id.BACKUP, Level.OK, days = days)
    }
}
