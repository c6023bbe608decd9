package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.GroupLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * the call screen's remembered layout: the chosen mode (persisted in prefs), the pinned tile,
 * and the mode-change label.
 */
object CallLayout {
    private const val PREFS = "call_layout_v1"
    private const val KEY_MODE = "mode"

    /**
     * cached after the first prefs read, so later calls skip shared preferences.
     */
    private var modes: GroupLayout.Modes? = null

    /** session-only: whether the tap hint has been shown. */
    var tapHintShown: Boolean = false

    private val shownState = MutableStateFlow(GroupLayout.DEFAULT)
    /** the shown mode. */
    val shown: StateFlow<GroupLayout.Mode> = shownState

    /** the pinned peer, cleared when a new call starts. */
    val pinned = MutableStateFlow<String?>(null)

    /** epoch-ms until which a mode-change label stays visible. */
    val labelUntil = MutableStateFlow(0L)

    private fun modes(context: Context): GroupLayout.Modes {
        val current = modes
        if (current != null) return current
        val stored = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
        // a missing key passes null to Mode.of.
        return GroupLayout.Modes(GroupLayout.Mode.of(stored)).also {
            modes = it
            // publishes the stored mode once at first load, so shown stops reporting DEFAULT.
            shownState.value = it.shown
        }
    }

    /** read the remembered mode. */
    fun load(context: Context) {
        modes(context)
    }

    private fun save(context: Context, m: GroupLayout.Modes) {
        // shown updates at once; apply() writes prefs asynchronously, so a crash right after may
        // lose the choice.
        shownState.value = m.shown
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, m.chosen.id).apply()
    }

    /** remember the chosen mode across calls. */
    fun choose(context: Context, mode: GroupLayout.Mode) {
        val m = modes(context)
        m.choose(mode)
        save(context, m)
    }

    /** a swipe inside the call; the mode-change label then shows for a second. */
    fun swipe(context: Context) {
        val m = modes(context)
        m.swipe()
        save(context, m)
        // e.g. a swipe at t ms keeps the label until t + 1000.
        labelUntil.value = System.currentTimeMillis() + 1_000
    }

    /** a new call clears the pinned tile; the remembered mode stays. */
    fun newCall() {
        pinned.value = null
    }
}
