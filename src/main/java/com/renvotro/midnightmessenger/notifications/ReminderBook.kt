package com.renvotro.midnightmessenger.notifications

/** The set of reminders on this device, with the rules for changing it. Pure: no time, no storage. */
data class ReminderBook(val reminders: List<Reminder> = emptyList()) {

    val upcoming: List<Reminder> get() = reminders.filter { it.status == ReminderStatus.UPCOMING }.sortedBy { it.dueAt }
    val due: List<Reminder> get() = reminders.filter { it.status == ReminderStatus.DUE }.sortedByDescending { it.dueAt }
    val done: List<Reminder> get() = reminders.filter { it.status == ReminderStatus.DONE }.sortedByDescending { it.dueAt }
    val pendingCount: Int get() = reminders.count { it.pending }

    fun find(id: String): Reminder? = reminders.firstOrNull { it.id == id }

    /** Add a reminder. Refuses a duplicate id; at the cap, the earliest finished reminders make room first. */
    fun add(reminder: Reminder): ReminderBook {
        // A duplicate id throws IllegalArgumentException instead of replacing the existing
        // reminder.
        require(find(reminder.id) == null)
        var list = reminders
        // Each pass drops the DONE reminder with the earliest dueAt. UPCOMING and DUE are never
        // evicted: at 500 with no DONE entries the loop breaks and the require below throws.
        while (list.size >= MAX_REMINDERS) {
            list -= list.filter { it.status == ReminderStatus.DONE }.minByOrNull { it.dueAt } ?: break
        }
        require(list.size < MAX_REMINDERS) { "too many reminders" }
        return copy(reminders = list + reminder)
    }

    /**
     * Bring a reminder due again at [until].
     *
     * Re-arms even a reminder already marked DONE - snoozing a finished reminder is "do this again
     * later", not no-op. Does nothing for an unknown id.
     */
    fun snooze(id: String, until: Long): ReminderBook = change(id) {
        // firedAt and heldQuietly are reset so the reminder reads as never fired until fire
        // records it again.
        it.copy(dueAt = until, status = ReminderStatus.UPCOMING, firedAt = 0, heldQuietly = false)
    }

    /** Mark done. Stops it firing; it is kept until [prune] removes it. */
    fun markDone(id: String): ReminderBook = change(id) { it.copy(status = ReminderStatus.DONE) }

    /** Remove a reminder. */
    fun delete(id: String): ReminderBook = copy(reminders = reminders.filterNot { it.id == id })

    /** Reminders which have come due and still need to surface. */
    fun dueAt(now: Long): List<Reminder> {
        // DUE reminders are excluded, so after fire the same reminders are not returned again. A
        // dueAt equal to now counts as due.
        return reminders.filter { it.status == ReminderStatus.UPCOMING && it.dueAt <= now }
    }

    /**
     * Record that these reminders have fired. Only UPCOMING ones move - DONE ones stay done.
     */
    fun fire(ids: Collection<String>, now: Long, quietly: Boolean): ReminderBook = copy(
        reminders = reminders.map { r ->
            if (r.id in ids && r.status == ReminderStatus.UPCOMING) r.copy(status = ReminderStatus.DUE, firedAt = now, heldQuietly = quietly) else r
        },
    )

    /** When to next wake the phone: the soonest due reminder still waiting, or null for none. */
    fun nextAlarm(): Long? = reminders.filter { it.status == ReminderStatus.UPCOMING }.minOfOrNull { it.dueAt }

    /** Drop reminders which were done long enough ago to be forgotten. */
    fun prune(now: Long): ReminderBook {
        // The comparison is strictly greater: a reminder due exactly 30 days before now is kept,
        // and one due a millisecond earlier is dropped.
        return copy(
            reminders = reminders.filterNot { it.status == ReminderStatus.DONE && now - it.dueAt > KEEP_DONE_MS },
        )
    }

    /**
     * An unknown id leaves every reminder unchanged.
     */
    private fun change(id: String, transform: (Reminder) -> Reminder) = copy(
        reminders = reminders.map { if (it.id == id) transform(it) else it },
    )

    /**
     * 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, above Int's 2,147,483,647. The trailing L keeps
     * these products in Long.
     */
    companion object {
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        const val SNOOZE_MS = 60 * 60 * 1000L

        /**
         * The most reminders one phone will hold. Decoding caps imported lists to the same number.
         */
        const val MAX_REMINDERS = 500

        /** How long after its due time a finished reminder is kept before [prune] drops it. */
        const val KEEP_DONE_MS = 30 * 24 * 60 * 60 * 1000L
    }
}
