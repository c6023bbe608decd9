/*
 * Drives a story viewer by reading and writing Compose state holders that each caller owns and
 * passes in, so no state lives at file level. nextStory and previousStory move through stories and
 * rings, clearing one text state first, and nextStory falls through to closeViewer, which plays an
 * exit animation once and then calls onClose. Replies go from onReplySubmit through sendReply to a
 * suspend messaging call, whose result picks the note shown. Menu and confirm handlers close their
 * popup, then in a coroutine delete an own story or mute another author, and either close the
 * viewer or pull the index back. PostingArc draws a spinning progress arc with a spoken
 * percentage.
 */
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
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.UpdateReplies
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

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

/**
 * The lettered read and write pairs below only get or assign the value of the state passed in;
 * because it is Compose state, an assignment makes composables that read it recompose.
 */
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
    // The Boolean works as a closing guard: once set, repeat calls return here, so this function
    // launches the exit and onClose at most once per state.
    if (readFlagJ(visible)) return
    writeFlagJ(visible, true)
    scope.launch {
        // With reduced motion the animation is skipped and onClose runs at once; otherwise enter
        // is driven to 0 over 160 ms, and onClose runs only after animateTo returns.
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
    // Text held for the current story is cleared before moving, whichever branch runs, including
    // the close.
    writeTextB(text, null)
    when {
        // First steps within myStories; lastIndex is -1 for an empty list, so no index passes and
        // the ring branch decides. Example: three stories at index 1 move to 2 with progress 0.
        readStoryIndex(storyIndex) < myStories.lastIndex -> {
            writeStoryIndex(storyIndex, readStoryIndex(storyIndex) + 1)
            writeProgress(progress, 0f)
        }
        // At the last story the next ring starts: ringIndex 0 of 2 rings becomes 1 and the story
        // index jumps to rings[1].startIndex. When neither index can advance, the viewer closes.
        readRingIndex(ringIndex) < rings.lastIndex -> {
            writeRingIndex(ringIndex, readRingIndex(ringIndex) + 1)
            // Reads the ring index just written; a snapshot state write is visible at once on the
            // same thread, so this picks the new ring.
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
    writeTextB(text, null)
    when {
        // Steps back one story; at story 0 it moves to the previous ring and starts at story 0,
        // and at the very first story of the first ring it only restarts progress.
        readStoryIndex(storyIndex) > 0 -> {
            writeStoryIndex(storyIndex, readStoryIndex(storyIndex) - 1)
            writeProgress(progress, 0f)
        }
        readRingIndex(ringIndex) > 0 -> {
            writeRingIndex(ringIndex, readRingIndex(ringIndex) - 1)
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
    // A supplied loader wins; when it is null or returns null, the item's attachment id is fetched
    // through the messaging helper, and with no id the result is null.
    return loaders?.invoke(item) ?: item.attachmentId?.let {
        SignalMessaging.attachmentBytes(context, it)
    }
}

internal fun readFile(state: MutableState<File?>): File? = state.value

internal fun readLong(state: MutableState<Long?>): Long? = state.value

internal fun readBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun sendReply(
    focusManager: FocusManager,
    working: Boolean,
    started: String,
    scope: CoroutineScope,
    sendingReply: MutableState<Boolean>,
    note: MutableState<String?>,
    reply: MutableState<String>,
    context: Context,
    item: StoryItem,
    authorName: String,
    holdAfterReply: MutableState<Boolean>,
    replyText: String,
) {
    // Blank input and a reply already in flight are ignored, so a second submit cannot send twice;
    // focus is cleared only for a reply that goes on.
    if (replyText.isBlank() || isSendingReply(sendingReply)) return
    focusManager.clearFocus()
    if (working) {
        // Still working: show the pending note and drop the typed reply.
        setNote(note, started)
        setReplyText(reply, "")
        return
    }
    // The sending flag is set before launching so the guard above holds for the whole suspend
    // call.
    setSendingReply(sendingReply, true)
    scope.launch {
        // A non-null result is an error message to show instead of the confirmation.
        val blob = SignalMessaging.replyToStory(context, item, replyText)
        // On success, text that the reaction check accepts yields the private-reaction message
        // with that text inserted; any other text yields the message naming the author.
        val msg = blob ?: if (UpdateReplies.isReaction(replyText)) {
            context.getString(R.string.upd_reacted_privately, replyText)
        } else {
            context.getString(R.string.grp_reply_sent_to, authorName)
        }
        setNote(note, msg)
        // The typed text is kept on failure so it can be sent again; the sending flag is cleared
        // before the hold, so a new reply can start during the 1.5 s.
        if (blob == null) setReplyText(reply, "")
        setSendingReply(sendingReply, false)
        // Hold for 1.5 s after the reply.
        setHoldAfterReply(holdAfterReply, true)
        delay(1500)
        setHoldAfterReply(holdAfterReply, false)
    }
}

internal fun onReplySubmit(
    text: String,
    focusManager: FocusManager,
    working: Boolean,
    started: String,
    scope: CoroutineScope,
    sendingReply: MutableState<Boolean>,
    note: MutableState<String?>,
    reply: MutableState<String>,
    context: Context,
    item: StoryItem,
    authorName: String,
    holdAfterReply: MutableState<Boolean>,
) {
    // Passes the submitted text as sendReply's last argument; every other argument goes through
    // unchanged.
    sendReply(
        focusManager, working, started, scope, sendingReply, note, reply, context,
        item, authorName, holdAfterReply, text,
    )
}

/** While working, shows the note; otherwise sets the active flag. */
private fun showNoteOrError(working: Boolean, note: String, noteState: MutableState<String>, activeState: MutableState<Boolean>) {
    if (working) setNote(noteState, note) else setActive(activeState, true)
}

private fun onConfirmAccepted(
    item: StoryItem,
    scope: CoroutineScope,
    confirmOpen: MutableState<Boolean>,
    ownStory: Boolean,
    context: Context,
    stories: List<StoryItem>,
    onClose: () -> Unit,
    noteState: MutableState<String>,
    progress: MutableFloatState,
    index: MutableIntState,
) {
    // The dialog closes at once, before the action finishes; only the id is passed on and looked
    // up again in stories, so an id no longer present ends the action silently.
    setConfirmOpen(confirmOpen, false)
    val id = item.id
    scope.launch {
        runConfirmedAction(ownStory, context, id, stories, onClose, noteState, progress, index)
    }
}

/** Handles a failed story action: clears the active flag, shows the message,
 *  bumps the counter so a repeat is announced again, then resumes. */
private fun onActionFailed(message: String, resume: () -> Unit, holdState: MutableState<Boolean>, noteState: MutableState<String>, retryCount: MutableIntState) {
    // The resume callback runs last, after the note and counter are updated; with a counter at 2
    // it becomes 3.
    setActive(holdState, false)
    setNote(noteState, message)
    setRetryCount(retryCount, getRetryCount(retryCount) + 1)
    resume()
}

private fun onMenuAction(
    item: StoryItem,
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    ownStory: Boolean,
    label: String,
    context: Context,
    onClose: () -> Unit,
    closeAfter: Boolean,
    onResult: (String) -> Unit,
    stories: List<StoryItem>,
    noteState: MutableState<String>,
    retryCount: MutableIntState,
    holdState: MutableState<Boolean>,
    progress: MutableFloatState,
    index: MutableIntState,
) {
    // The menu closes first; the action suspends in a coroutine on scope, so this function returns
    // before the action ends.
    setMenuOpen(menuOpen, false)
    val id = item.id
    scope.launch {
        runMenuAction(
            ownStory, label, context, id, onClose, closeAfter, onResult, stories,
            noteState, retryCount, holdState, progress, index,
        )
    }
}

@Composable
internal fun PostingArc(progress: Float, modifier: Modifier) {
    // A constant spin over the progress sweep; still under reduced motion.
    val spin = if (rememberReducedMotion()) {
        0f
    } else {
        // The infinite transition exists only without reduced motion; the angle runs from 0 to 360
        // every 1600 ms at linear speed, so the turn is even.
        val transition = rememberInfiniteTransition(label = "posting")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)),
            label = "turn",
        ).value
    }
    val glow = MidnightPalette.glow
    // The spoken percentage truncates: progress 0.456 gives 45.
    val progressDescription = stringResource(R.string.upd_posting_percent, (100 * progress).toInt())
    Canvas(modifier = modifier.semantics(mergeDescendants = false) { contentDescription = progressDescription }) {
        val stroke = 3.dp.toPx()
        // The sweep never drops below 40 degrees, so some arc shows at zero: progress 0 gives 40,
        // 0.5 gives 200, 1 gives a full 360.
        val sweep = progress.coerceIn(0f, 1f) * 320f + 40f
        // A faint rounded-rectangle outline is drawn first as the track, then the arc over it.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.18f),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(stroke),
        )
        // Compose measures angles clockwise from three o'clock, so spin - 90 starts the arc at the
        // top; the arc fills the whole canvas bounds.
        drawArc(
            brush = Brush.sweepGradient(listOf(glow, SealColors.seal, glow)),
            startAngle = spin - 90f,
            sweepAngle = sweep,
            useCenter = false,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

internal fun writeTextB(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun writeStoryIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeRingIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun isSendingReply(state: MutableState<Boolean>): Boolean = state.value

private fun setSendingReply(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setHoldAfterReply(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The in projection lets one setter write both String and String? states.
 */
private fun setNote(state: MutableState<in String>, value: String) {
    state.value = value
}

private fun setReplyText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRetryCount(state: MutableIntState): Int = state.intValue

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The story action behind the viewer's confirm dialog: your own story [id] is deleted, another
 * author's stories are muted. On success the viewer steps past the story (or closes when it was the
 * last one); a failure leaves the reason in the note.
 */
private suspend fun runConfirmedAction(
    ownStory: Boolean,
    context: Context,
    id: String,
    stories: List<StoryItem>,
    onClose: () -> Unit,
    noteState: MutableState<String>,
    progress: MutableFloatState,
    index: MutableIntState,
) {
    // The story is looked up by id in the list given; if it is gone, nothing is deleted or muted.
    val story = stories.firstOrNull { it.id == id } ?: return
    val problem = if (ownStory) {
        SignalMessaging.deleteStory(context, id)
    } else {
        // Muting returns no result here, so this branch always counts as success.
        SignalMessaging.setStoryAuthorMuted(context, story.author, true)
        null
    }
    if (problem != null) {
        setNote(noteState, problem)
        return
    }
    // Muting an author hides all their stories, so the viewer closes; a deleted own story only
    // leaves this one, unless it was the last.
    if (!ownStory || stories.size <= 1) {
        onClose()
        return
    }
    writeProgress(progress, 0f)
    // stories still holds the removed entry, so size - 2 is the last index once it is gone; size 4
    // at index 3 moves to 2, while index 1 is kept.
    if (readStoryIndex(index) >= stories.size - 1) writeStoryIndex(index, stories.size - 2)
}

/**
 * A menu action on story [id], named [label] for the outcome line: your own story is deleted,
 * another author is muted. The outcome goes to [onResult]; with [closeAfter] the viewer closes
 * afterwards. A failure shows in the note, counts as a retry and resumes the story.
 */
private suspend fun runMenuAction(
    ownStory: Boolean,
    label: String,
    context: Context,
    id: String,
    onClose: () -> Unit,
    closeAfter: Boolean,
    onResult: (String) -> Unit,
    stories: List<StoryItem>,
    noteState: MutableState<String>,
    retryCount: MutableIntState,
    holdState: MutableState<Boolean>,
    progress: MutableFloatState,
    index: MutableIntState,
) {
    val story = stories.firstOrNull { it.id == id } ?: return
    val problem = if (ownStory) {
        SignalMessaging.deleteStory(context, id)
    } else {
        SignalMessaging.setStoryAuthorMuted(context, story.author, true)
        null
    }
    if (problem != null) {
        // The resume callback clears the hold flag, the same flag onActionFailed clears first.
        onActionFailed(problem, { setActive(holdState, false) }, holdState, noteState, retryCount)
        return
    }
    // The label is reported before any close, including when closeAfter is set.
    onResult(label)
    if (closeAfter || !ownStory || stories.size <= 1) {
        onClose()
    } else {
        writeProgress(progress, 0f)
        // As in the confirm path, an index at the old last entry moves to size - 2, since stories
        // still counts the removed story.
        if (readStoryIndex(index) >= stories.size - 1) writeStoryIndex(index, stories.size - 2)
    }
}
