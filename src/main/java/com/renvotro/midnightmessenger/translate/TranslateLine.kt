/*
 * Models a message's translation state as a closed set: three finished variants each holding one
 * language string, or in progress.
 */
package com.renvotro.midnightmessenger.translate

/** A message's translation state. */
sealed interface TranslateLine {
    data class YouTranslated(val to: String) : TranslateLine

    data class SenderTranslated(val from: String) : TranslateLine

    data class TranslatedFrom(val code: String) : TranslateLine

    /** Translation in progress. */
    data object Translating : TranslateLine
}
