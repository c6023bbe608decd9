package com.renvotro.midnightmessenger.i18n

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/** Sets the "user has scrolled" flag. */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Picks the intro frame for the given elapsed time.
private fun frameAt(
    timing: HelloOpening.Timing,
    elapsed: androidx.compose.runtime.MutableLongState,
    compact: Boolean,
): HelloOpening.Frame = HelloOpening.at(timing, elapsed.longValue, compact)

// Tapping the language confirms and applies it; tapping another row just
// scrolls to it, so a tentative language is never committed.
internal fun chooseLanguage(
    current: Boolean,
    context: Context,
    language: AppLanguage.Language,
    onDone: () -> Unit,
) {
    if (!current) {
        val saved = AppLanguage.chosenTag(context)?.let { AppLanguage.find(it)?.tag }
        if (saved != language.tag) {
            AppLanguage.apply(context, language.tag, context.findActivity())
        }
        AppLanguage.markConfirmed(context)
    }
    onDone()
}

internal fun rowTapped(
    scope: CoroutineScope,
    userScrolled: MutableState<Boolean>,
    selectedIndex: State<Int>,
    current: Boolean,
    context: Context,
    language: AppLanguage.Language,
    onDone: () -> Unit,
    reduceMotion: Boolean,
    listState: LazyListState,
    index: Int,
) {
    setFlag(userScrolled, true)
    if (index == readIndex(selectedIndex)) {
        chooseLanguage(current, context, language, onDone)
    } else {
        scope.launch {
            if (reduceMotion) listState.scrollToItem(index) else listState.animateScrollToItem(index)
        }
    }
}

internal fun skipIntro(
    decorative: Boolean,
    elapsed: androidx.compose.runtime.MutableLongState,
    timing: HelloOpening.Timing,
) {
    // No-op once the intro has reached the end of its cycle, so a repeat tap
    // never rewinds it.
    if (!decorative && elapsed.longValue < timing.cycle) {
        elapsed.longValue = timing.cycle
    }
}

// The hero content of the greeting wall screen; a tap on it skips the intro.
@Composable
private fun greetingWallHero(
    script: HelloOpening.Script,
    wall: GreetingWall.Wall,
    selectedIndex: State<Int>,
    current: Boolean,
    selected: GreetingWall.Greeting,
    languages: List<AppLanguage.Language>,
    elapsed: MutableLongState,
    timing: HelloOpening.Timing,
    userScrolled: MutableState<Boolean>,
    clock: State<Long>,
    modifier: Modifier,
    scriptMax: Dp,
) {
    val lead = wall.lead
    val burst = readFlag(userScrolled) || current
    val startMs = readLong(clock)
    val onSkip = remember(current, elapsed, timing) { { skipIntro(current, elapsed, timing) } }
    Hero(
        modifier,
        script,
        lead,
        selectedIndex,
        burst,
        selected,
        languages,
        startMs,
        current,
        scriptMax,
        onSkip,
    )
}
