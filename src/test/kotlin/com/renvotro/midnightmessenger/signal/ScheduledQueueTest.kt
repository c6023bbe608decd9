/*
 * Plain JVM tests of the queue's add rules, ordering, due filter and encoding, plus the monthly
 * repeat's next-occurrence math in UTC. add returns a new queue, or null when it refuses the
 * message, so accepted adds are chained.
 */
package com.renvotro.midnightmessenger.signal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

/** The scheduled queue's rules: how near and far a send may be set, and what repeats. */
class ScheduledQueueTest {
    /**
     * A fixed clock, so every time below is an exact offset from it.
     */
    private val now = 1_000_000_000L
    private fun msg(id: String, at: Long, repeat: Repeat? = null, media: String? = null) =
        ScheduledMessage(id, "peer-1", "hi", at, mediaFile = media, repeat = repeat)

    @Test
    fun timesOutsideTheWindowAndRepeatingPhotosAreRefused() {
        val q = ScheduledQueue()
        // 59,000 ms ahead is refused, so the near limit lies above 59 seconds.
        assertNull(q.add(msg("a", now + 59_000), now))
        assertNull(q.add(msg("b", now + ScheduledQueue.MAX_DELAY_MS + 1), now))
        // 200 days out (200 × 86,400,000 ms) is accepted when the message repeats.
        assertNotNull(q.add(msg("c", now + 200L * 86_400_000L, Repeat.values().first()), now))
        // A repeating message that carries a media file is refused.
        assertNull(q.add(msg("d", now + 120_000, Repeat.values().first(), ScheduledQueue.newMediaFileName()), now))
        val two = q.add(msg("late", now + 300_000), now)!!.add(msg("soon", now + 120_000), now)!!
        // Items are kept sorted by send time, not by the order they were added.
        assertEquals(listOf("soon", "late"), two.items.map { it.id })
        // At exactly the soon time only that message is due. A send at that very instant counts as
        // due, and the later one waits.
        assertEquals(listOf("soon"), two.due(now + 120_000).map { it.id })
        // Encoding and then decoding must give an equal queue.
        assertEquals(two, ScheduledQueue.decode(two.encode()))
    }

    @Test
    fun monthlyRepeatStartedYearsAgoComesBackThisMonth() {
        val first = Instant.parse("2020-01-15T09:00:00Z").toEpochMilli()
        val at = Instant.parse("2023-06-01T00:00:00Z").toEpochMilli()
        // A monthly repeat that started on the 15th at 09:00, asked from the first of a much later
        // month, must next fall on the 15th of that same month at 09:00.
        val next = msg("m", first, Repeat.MONTHLY).nextOccurrence(at, ZoneOffset.UTC)
        assertEquals(Instant.parse("2023-06-15T09:00:00Z").toEpochMilli(), next)
    }
}
