/*
 * Three levels of banner detail, each tied to a string code; of() maps a code back and returns
 * null for an unknown or null code.
 */
package com.renvotro.midnightmessenger.notifications

/**
 * What an alert banner shows.
 */
enum class AlertShows(
    val code: String,
) {
    SEALED("sealed"),
    NAME("name"),
    NAME_AND_MESSAGE("message"),
    ;

    companion object {
        fun of(code: String?): AlertShows? = entries.firstOrNull { it.code == code }
    }
}
