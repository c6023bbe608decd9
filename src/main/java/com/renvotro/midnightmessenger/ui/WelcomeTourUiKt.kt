/*
 * Top-level helpers that drive a welcome tour by reading and writing Compose state objects the
 * caller owns, so each function acts only on the state it is handed. next and back step the slide
 * index and reset progress to zero, while a next on the last slide, and a tryIt off an emulator,
 * hand off to close. close and closeViewer each set a guard state first. They then fade enter to
 * zero on scope unless motion is reduced, and only then call onClose.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun currentIndex(indexState: MutableIntState): Int = indexState.intValue

internal fun progress(progressState: MutableFloatState): Float = progressState.floatValue

private fun isExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

internal fun setExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
    expandedState.value = value
}

private fun isVisible(visibleState: MutableState<Boolean>): Boolean = visibleState.value

private fun setVisible(visibleState: MutableState<Boolean>, value: Boolean) {
    visibleState.value = value
}

private fun message(messageState: MutableState<String?>): String? = messageState.value

private fun isClosing(closingState: MutableState<Boolean>): Boolean = closingState.value

private fun setClosing(closingState: MutableState<Boolean>, value: Boolean) {
    closingState.value = value
}

private fun pageIndex(pageState: MutableIntState): Int = pageState.intValue

internal fun close(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    // The flag is set before the coroutine starts, so a second call during the 160 ms fade returns
    // here and onClose is not run twice; nothing shown sets it back to false.
    if (isClosing(closing)) return
    setClosing(closing, true)
    scope.launch {
        // animateTo suspends until the fade ends, so onClose waits for it; under reduced motion
        // onClose runs with no wait.
        if (!reduceMotion) enter.animateTo(0f, tween(160))
        onClose()
    }
}

internal fun next(
    slides: List<WelcomeTour.Slide>,
    message: MutableState<String?>,
    index: MutableIntState,
    progress: MutableFloatState,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    // Any preview message left by tryIt is cleared on every step.
    setMessage(message, null)
    // Example: with three slides lastIndex is 2, so index 1 moves to 2, while index 2 closes the
    // tour instead of moving past the end.
    if (currentIndex(index) < slides.lastIndex) {
        setIndex(index, currentIndex(index) + 1)
        setProgress(progress, 0f)
    } else {
        close(scope, closing, reduceMotion, enter, onClose)
    }
}

internal fun back(
    message: MutableState<String?>,
    index: MutableIntState,
    progress: MutableFloatState,
) {
    setMessage(message, null)
    // On the first slide the index stays at 0 but progress still restarts, so back replays that
    // slide.
    if (currentIndex(index) > 0) {
        setIndex(index, currentIndex(index) - 1)
        setProgress(progress, 0f)
    } else {
        setProgress(progress, 0f)
    }
}

internal fun tryIt(
    isEmulator: Boolean,
    message: MutableState<String?>,
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
    target: String,
) {
    // On an emulator the target is not opened and the tour stays up; the message only names it.
    if (isEmulator) {
        setMessage(message, "Preview: this would open $target.")
    } else {
        TourNavigation.open(target)
        close(scope, closing, reduceMotion, enter, onClose)
    }
}

private fun setMessage(messageState: MutableState<String?>, value: String?) {
    messageState.value = value
}

private fun setIndex(indexState: MutableIntState, value: Int) {
    indexState.intValue = value
}

private fun setProgress(progressState: MutableFloatState, value: Float) {
    progressState.floatValue = value
}

/**
 * Closes the story viewer: hides it at once (a second call while it fades is ignored), then runs
 * [onClose] after the exit fade, or straight away under reduced motion.
 */
internal fun closeViewer(
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    reduceMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    if (!isVisible(visible)) return
    setVisible(visible, false)
    scope.launch {
        if (!reduceMotion) enter.animateTo(0f, tween(160))
        onClose()
    }
}
