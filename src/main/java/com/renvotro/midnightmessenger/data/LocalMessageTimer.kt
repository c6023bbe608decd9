/*
 * Timer choices, each with a label and a duration in milliseconds.
 */
package com.renvotro.midnightmessenger.data

enum class LocalMessageTimer(val label: String, val millis: Long) {
    OFF("Off", 0), DAY("24 hours", 24L * 60 * 60 * 1000),
    WEEK("7 days", 7L * 24 * 60 * 60 * 1000), MONTH("30 days", 30L * 24 * 60 * 60 * 1000);

    companion object {
        /**
         * Throws NoSuchElementException unless a timer's duration is exactly this value.
         */
        fun fromMillis(value: Long) = entries.first { it.millis == value }
    }
}
