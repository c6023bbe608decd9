/*
 * Matches dates against 11 November and counts years from 1918.
 */
package com.renvotro.midnightmessenger.ui

import java.time.LocalDate

object Remembrance {
    const val MONTH = 11
    const val DAY = 11

    enum class Ring { NEW, SEEN }

    fun isRemembranceDay(date: LocalDate): Boolean = isRemembranceDay(date.monthValue, date.dayOfMonth)

    fun isRemembranceDay(month: Int, day: Int): Boolean = month == MONTH && day == DAY

    // Year of the First World War armistice.
    const val ARMISTICE_YEAR = 1918

    /**
     * For 2024 this gives 106, and a year before 1918 gives a negative count.
     */
    fun yearsSince(year: Int): Int = year - ARMISTICE_YEAR

    /**
     * A null seenYear, or any year other than the given one, yields NEW.
     */
    fun ring(year: Int, seenYear: Int?): Ring = if (seenYear == year) Ring.SEEN else Ring.NEW
}
