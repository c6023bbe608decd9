package com.renvotro.midnightmessenger.signalpilot

object UpdatePosting {

    /** Most updates a single share may queue at once. */
    const val MAX_PER_SHARE = 10

    enum class Phase { WAITING, POSTING, DONE, FAILED }

    /** What a tap on your own ring does. */
    enum class SelfTap { COMPOSE, VIEW }

    val audiences = listOf(StoryAudience.CONTACTS, StoryAudience.EXCEPT, StoryAudience.ONLY)

    // A long press opens your own updates when there are any; everything else composes.
    fun selfTap(
        longPress: Boolean,
        mine: Int,
    ): SelfTap = when {
        // A short tap always composes, even when updates exist.
        longPress && mine > 0 -> SelfTap.VIEW
        else -> SelfTap.COMPOSE
    }

    /** What the ring calls you. */
    fun ownLabel(mine: Int, posting: Boolean = false): String = when {
        posting -> "Posting…"
        // Negative counts read as no updates.
        mine <= 0 -> "Add update"
        mine == 1 -> "Your update"
        else -> "Your update · $mine"
    }

    fun shareLabel(audience: StoryAudience, items: Int): String =
        if (items > 1) "Share $items" else "Share"

    fun audienceChip(audience: StoryAudience, reach: Int): String = when (audience) {
        StoryAudience.CONTACTS -> "My contacts · $reach"
        StoryAudience.EXCEPT -> "Contacts except… · $reach"
        StoryAudience.ONLY ->
            if (reach == 0) "Only… · pick people" else "Only · $reach"
    }

    /** The duration chip; an unknown lifetime shows as 24 h. */
    fun lastsChip(hours: Int): String =
        "${if (hours !in Stories.LIFETIME_HOURS) 24 else hours} h"

    /** Cycles to the next lifetime, wrapping around; an unknown one restarts at 24. */
    fun nextHours(hours: Int): Int {
        val i = Stories.LIFETIME_HOURS.indexOf(hours)
        // The last lifetime wraps to the first.
        return if (i < 0) 24 else Stories.LIFETIME_HOURS[(i + 1) % Stories.LIFETIME_HOURS.size]
    }

    /** One line explaining who gets the update, or why it cannot go yet. */
    fun shareLine(
        audience: StoryAudience,
        reach: Int,
        hours: Int,
        contacts: Int,
    ): String = when {
        // No contacts is checked first, so its message wins over reach problems.
        contacts == 0 ->
            "Updates to contacts go to people you've chatted with. Start a chat first."
        reach == 0 -> "No one picked yet. Tap Share with to choose people."
        // This 200 limit must match the range in canShare.
        reach > 200 ->
            "$reach people: an update can go to 200 at most. Pick fewer with Only share with…"
        else ->
            "End-to-end encrypted copy for each of " +
                "${if (reach == 1) "1 person" else "$reach people"} · " +
                "${Stories.hoursLabel(hours)} · no view receipts"
    }

    fun canShare(audience: StoryAudience, reach: Int): Boolean =
        reach in 1..200

    /** One share in the posting queue: [posted] of [total] updates sent so far. */
    data class Job(
        val id: String,
        val total: Int,
        val posted: Int = 0,
        val phase: Phase = Phase.WAITING,
        val problem: String? = null,
        val note: String? = null,
    )

    /** Posts shares one at a time, in the order they were added. */
    class Queue {
        private val jobs = mutableListOf<Job>()

        val all: List<Job> get() = jobs.toList()

        /**
         * FAILED jobs do not make the queue busy.
         */
        val busy: Boolean get() = jobs.any { it.phase == Phase.WAITING || it.phase == Phase.POSTING }

        fun add(id: String, total: Int): Job {
            require(total in 1..MAX_PER_SHARE) { "1 to $MAX_PER_SHARE updates at a time" }
            // Runs before DONE jobs are dropped, so an id still held by a finished job is rejected
            // too.
            require(jobs.none { it.id == id }) { "duplicate job" }

            // Finished jobs are dropped when a new one arrives.
            jobs.removeAll { it.phase == Phase.DONE }

            val j = Job(id, total)
            jobs.add(j)
            return j
        }

        /** Starts the first waiting job, unless one is already posting. */
        fun next(): Job? {
            // Only one job posts at a time. Callers get null until it finishes or fails.
            if (jobs.any { it.phase == Phase.POSTING }) return null
            val i = jobs.indexOfFirst { it.phase == Phase.WAITING }
            if (i < 0) return null
            // Clears the last failure's problem when the job starts again after a retry.
            jobs[i] = jobs[i].copy(phase = Phase.POSTING, problem = null)
            return jobs[i]
        }

        /** Counts one more posted update; the job is done once all are posted. */
        fun posted(id: String, note: String? = null): Job? = change(id) { j ->
            if (j.phase != Phase.POSTING) {
                // Reports for a job that is not posting are ignored, including late ones after a
                // failure.
                j
            } else {
                // The cap keeps posted at or below total. A DONE job is no longer POSTING, so
                // later reports leave it unchanged.
                val n = (j.posted + 1).coerceAtMost(j.total)
                val at = note ?: j.note
                j.copy(posted = n, phase = if (n == j.total) Phase.DONE else Phase.POSTING, note = at)
            }
        }

        fun failed(id: String, problem: String): Job? = change(id) { j ->
            if (j.phase == Phase.POSTING) j.copy(phase = Phase.FAILED, problem = problem) else j
        }

        /** Puts a failed job back in line; other phases are left alone. */
        fun retry(id: String): Job? = change(id) { j ->
            if (j.phase == Phase.FAILED) j.copy(phase = Phase.WAITING) else j
        }

        /** Removes a job only once it is done or failed. */
        fun dismiss(id: String): Boolean =
            jobs.removeAll { it.id == id && (it.phase == Phase.DONE || it.phase == Phase.FAILED) }

        /** The status line: the running job first, then the latest failure, then the latest success. */
        fun status(): Status? {
            // The job being posted, or else the next one waiting.
            val current = jobs.firstOrNull { it.phase == Phase.POSTING }
                ?: jobs.firstOrNull { it.phase == Phase.WAITING }
            // Leaves out the current job, so a waiting job picked as current is not counted twice.
            val others = jobs.count { it.phase == Phase.WAITING && it !== current }
            if (current != null) {
                val n = (current.posted + 1).coerceAtMost(current.total)
                val prefix = if (current.total > 1) "Posting $n of ${current.total}…" else "Posting your update…"
                // Progress counts finished updates, while the label names the one in flight. With
                // 2 of 5 posted, the text is "Posting 3 of 5…" and progress is 0.4.
                return Status(prefix + if (others > 0) " · $others more waiting" else "", current.posted.toFloat() / current.total, posting = true, addAnother = true, retryId = null, dismissId = null, current.note)
            }
            // Takes the failed job nearest the end of the list.
            val failed = jobs.lastOrNull { it.phase == Phase.FAILED }
            if (failed != null) {
                val posted = failed.posted
                val left = failed.total - posted
                // With 2 of 5 posted, this gives "Posted 2 of 5. <problem> (3 waiting)". A single
                // remaining update gets no count.
                val text = (if (posted > 0) "Posted $posted of ${failed.total}. " else "") + (failed.problem ?: "It didn't post.") + if (left > 1) " ($left waiting)" else ""
                return Status(text, null, posting = false, addAnother = false, retryId = failed.id, dismissId = failed.id, failed.note)
            }
            val done = jobs.lastOrNull { it.phase == Phase.DONE }
            if (done != null) return Status(if (done.total > 1) "Posted ${done.total} updates" else "Posted", 1f, posting = false, addAnother = true, retryId = null, dismissId = done.id, done.note)
            return null
        }

        /**
         * Returns null for an unknown id, else the job after the change.
         */
        private fun change(id: String, f: (Job) -> Job): Job? {
            val i = jobs.indexOfFirst { it.id == id }
            if (i < 0) return null
            jobs[i] = f(jobs[i])
            return jobs[i]
        }
    }

    data class Status(val text: String, val progress: Float?, val posting: Boolean, val addAnother: Boolean, val retryId: String?, val dismissId: String?, val note: String?)
}
