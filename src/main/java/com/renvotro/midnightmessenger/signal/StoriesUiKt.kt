package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part 7 of the StoriesUiKt class: small state readers and writers used by the
// story viewer, plus the viewer's close, next, back and attachment-bytes helpers.
// Members used here but declared in other parts:
//   private fun writeRingIndex(state: MutableIntState, i: Int)
//   fun writeStoryIndex(state: MutableIntState, i: Int)
//   fun writeProgress(state: MutableFloatState, f: Float)
//   fun writeTextB(state: MutableState<String?>, s: String?)
internal fun readRingIndex(state: MutableIntState): Int = state.intValue

internal fun readStoryIndex(state: MutableIntState): Int = state.intValue

internal fun readProgress(state: MutableFloatState): Float = state.floatValue

internal fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTextA(state: MutableState<String?>): String? = state.value

internal fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTextB(state: MutableState<String?>): String? = state.value

internal fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagH(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagI(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagI(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSegmentIndex(state: MutableIntState): Int = state.intValue

internal fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun closeViewer(
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    reducedMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    // The flag is set before the coroutine starts, so a second call during the 160 ms exit
    // animation returns here and onClose is not queued twice.
    if (readFlagJ(visible)) return
    writeFlagJ(visible, true)
    scope.launch {
        // With reduced motion the animation is skipped and onClose runs as soon as the coroutine
        // starts.
        if (!reducedMotion) enter.animateTo(0f, tween(durationMillis = 160))
        onClose()
    }
}

internal fun nextStory(
    myStories: List<StoryItem>,
    rings: List<Stories.Ring>,
    text: MutableState<String?>,
    storyIndex: MutableIntState,
    progress: MutableFloatState,
    ringIndex: MutableIntState,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    reducedMotion: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    // The text is cleared before any branch, so even the closing path drops it.
    writeTextB(text, null)
    when {
        // With an empty myStories, lastIndex is -1 and this branch never matches. With 3 items,
        // only indices 0 and 1 advance here, and index 2 falls through to the ring step.
        readStoryIndex(storyIndex) < myStories.lastIndex -> {
            writeStoryIndex(storyIndex, readStoryIndex(storyIndex) + 1)
            writeProgress(progress, 0f)
        }
        readRingIndex(ringIndex) < rings.lastIndex -> {
            writeRingIndex(ringIndex, readRingIndex(ringIndex) + 1)
            // This reads the ring index after it was incremented, so the story index jumps to the
            // new ring's startIndex.
            writeStoryIndex(storyIndex, rings[readRingIndex(ringIndex)].startIndex)
            writeProgress(progress, 0f)
        }
        else -> closeViewer(scope, visible, reducedMotion, enter, onClose)
    }
}

internal fun previousStory(
    text: MutableState<String?>,
    storyIndex: MutableIntState,
    progress: MutableFloatState,
    ringIndex: MutableIntState,
) {
    // The text is cleared on every step back, including when only the progress restarts.
    writeTextB(text, null)
    when {
        readStoryIndex(storyIndex) > 0 -> {
            writeStoryIndex(storyIndex, readStoryIndex(storyIndex) - 1)
            writeProgress(progress, 0f)
        }
        readRingIndex(ringIndex) > 0 -> {
            writeRingIndex(ringIndex, readRingIndex(ringIndex) - 1)
            // Stepping back a ring always lands on story 0, not on that ring's startIndex.
            writeStoryIndex(storyIndex, 0)
            writeProgress(progress, 0f)
        }
        else -> writeProgress(progress, 0f)
    }
}

internal suspend fun loadStoryBytes(
    loaders: (suspend (StoryItem) -> ByteArray?)?,
    context: Context,
    item: StoryItem,
): ByteArray? {
    // A null loader or a null result from it falls back to the attachment id. With neither, the
    // result is null.
    return loaders?.invoke(item) ?: item.attachmentId?.let {
        SignalMessaging.attachmentBytes(context, it)
    }
}

internal fun readFile(state: MutableState<File?>): File? = state.value

internal fun readLong(state: MutableState<Long?>): Long? = state.value

internal fun readBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value
