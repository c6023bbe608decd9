package com.renvotro.midnightmessenger.signalpilot

/** Sohbet başına okundu bilgisi tercihi. */
object ReadReceiptsChats {
    /** Sohbet başına tercih: null = varsayılanı izle. */
    val CHOICES: List<Boolean?> = listOf(null, true, false)
    /**
     * An explicit per-chat choice overrides defaultOn, and null follows it.
     */
    fun effective(defaultOn: Boolean, choice: Boolean?): Boolean = choice ?: defaultOn
}
