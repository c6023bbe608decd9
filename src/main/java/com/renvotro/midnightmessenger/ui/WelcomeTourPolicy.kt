/*
 * Pure rules for tour newness, prompt and intro visibility, start index and auto-advance.
 */
package com.renvotro.midnightmessenger.ui

object WelcomeTourPolicy {
    enum class Ring { NEW, SEEN }

    fun isNew(
        tourVersion: Int,
        seenVersion: Int,
    ): Boolean = seenVersion < tourVersion

    fun ring(
        tourVersion: Int,
        seenVersion: Int,
    ): Ring =
        if (isNew(tourVersion, seenVersion)) {
            Ring.NEW
        } else {
            Ring.SEEN
        }

    fun showPrompt(
        accountReady: Boolean,
        seenVersion: Int,
        promptDismissed: Boolean,
    ): Boolean = accountReady && seenVersion == 0 && !promptDismissed

    /**
     * Applies the prompt rule with introShown in place of the dismissed flag, so the intro shows
     * only for a ready account whose seen version is 0 and that has not had it yet.
     */
    fun showIntro(
        accountReady: Boolean,
        seenVersion: Int,
        introShown: Boolean,
    ): Boolean = showPrompt(accountReady, seenVersion, introShown)

    /**
     * With count 0 the upper bound is raised to 0, so any request gives 0; with count 3, a request
     * of 7 gives 2 and -1 gives 0.
     */
    fun startIndex(
        requested: Int,
        count: Int,
    ): Int = requested.coerceIn(0, (count - 1).coerceAtLeast(0))

    fun autoAdvances(
        news: Boolean,
        reduceMotion: Boolean,
    ): Boolean = news && !reduceMotion

    fun introIsLast(
        index: Int,
        count: Int,
    ): Boolean = index >= count - 1
}
