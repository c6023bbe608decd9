/*
 * Holds the pane's state access as one-line readers and writers over Compose MutableState holders,
 * and builds its actions on them. Actions that touch messages share a busy flag. The retry action
 * sets it before launching its coroutine and clears it in finally, and the selection actions
 * refuse to run while it is set. Selection, menu and open actions also hide the soft keyboard and
 * clear focus after updating state, so the input field does not stay active behind them.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.AndroidMessageLifecycle
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy
import com.renvotro.midnightmessenger.data.MessageSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the chat history pane, the draft retry, the
// selection toggle and start, and a few menu and list handlers.

private fun readText(state: MutableState<String>): String = state.value

private fun readDirection(state: MutableState<HistoryDirection>): HistoryDirection = state.value

private fun readContent(state: MutableState<HistoryContent>): HistoryContent = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPeriod(state: MutableState<HistoryPeriod>): HistoryPeriod = state.value

private fun readSearchResult(state: MutableState<HistorySearchResult>): HistorySearchResult = state.value

private fun readSelectedId(state: MutableState<String?>): String? = state.value

private fun readMessage(state: MutableState<DisplayMessage?>): DisplayMessage? = state.value

private fun readSelection(state: MutableState<List<DisplayMessage>>): List<DisplayMessage> = state.value

private fun readMessageList(state: MutableState<List<DisplayMessage>>): List<DisplayMessage> = state.value

internal fun isSelecting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPinned(state: MutableState<Boolean>): Boolean = state.value

private fun setPinned(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActionNotice(state: MutableState<String?>): String? = state.value

private fun readMediaReference(state: MutableState<MmsMediaReference?>): MmsMediaReference? = state.value

internal fun readTimestamp(state: MutableState<Long>): Long = state.value

internal fun setTimestamp(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readActiveId(state: MutableState<String?>): String? = state.value

// Retries a failed draft; a returned recipient is handed to onReuse.
internal fun retry(
    canRetry: Boolean,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    context: Context?,
    conversationId: String,
    strings: Context,
    onReuse: (String) -> Unit,
    noticeState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    message: DisplayMessage
) {
    // Busy is checked and set before launching, so a second tap during a running retry does
    // nothing until the finally block clears the flag.
    if (isBusy(busyState) || !canRetry) return
    setBusy(busyState, true)
    scope.launch {
        try {
            // A null recipient means the draft could not be reused, so the user sees a
            // changed-message notice and onReuse is not called.
            val recipient = AndroidMessageLifecycle.retryDraft(context!!, conversationId, message)
            if (recipient == null) {
                setActionNotice(
                    noticeState,
                    strings.getString(
                        R.string.main_history_message_changed)
                )
            } else {
                // The selected id is cleared before onReuse runs, so the pane no longer points at
                // the retried message.
                setSelectedId(selectedIdState, null)
                onReuse(recipient)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // the open-failed notice.
            throw e
        } catch (e: Exception) {
            setActionNotice(
                noticeState,
                strings.getString(
                    R.string.main_history_open_failed)
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag cannot stay set
            // after the coroutine ends.
            setBusy(busyState, false)
        }
    }
}

private fun readDraftText(state: MutableState<String?>): String? = state.value

private fun isDetailsOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun toggleSelection(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    busyState: MutableState<Boolean>,
    selectionState: MutableState<List<DisplayMessage>>,
    noticeState: MutableState<String?>,
    selectingState: MutableState<Boolean>,
    message: DisplayMessage
) {
    if (isBusy(busyState)) return
    // A message already in the selection always passes, so it can be removed even when the policy
    // would not allow deleting it now.
    val allowed = MessageLifecyclePolicy.canDelete(message) ||
        readSelection(selectionState).any { it.id == message.id }
    if (!allowed) {
        setActionNotice(
            noticeState,
            context.getString(
                R.string.main_history_in_progress)
        )
        return
    }
    // Selection mode turns on before the toggle result is known, so even a refused add at the
    // limit leaves the pane in selection mode.
    setSelecting(selectingState, true)
    val toggled = MessageSelection.toggle(readSelection(selectionState), message)
    // An unchanged selection at the limit means the message could not be added.
    if (toggled == readSelection(selectionState) &&
        readSelection(selectionState).size >= 100
    )
        setActionNotice(
            noticeState,
            context.getString(
                R.string.main_history_select_limit,
                100
            )
        )
    // The toggled list is stored even when unchanged. For example, with 100 messages selected and
    // a new one tapped, toggle returns an equal list, the limit notice is shown and the selection
    // stays at 100.
    setSelection(selectionState, toggled)
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun startSelection(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    busyState: MutableState<Boolean>,
    selectingState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    if (isBusy(busyState)) return
    setSelecting(selectingState, true)
    // Starting selection drops the single selected id and any notice, so neither stays visible in
    // selection mode.
    setSelectedId(selectedIdState, null)
    setActionNotice(noticeState, null)
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun toggleMenuAndHideKeyboard(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    menuOpenState: MutableState<Boolean>
) {
    // Flips the current value, so repeated calls alternate between open and closed.
    setMenuOpen(menuOpenState, !isMenuOpen(menuOpenState))
    keyboardController?.hide()
    focusManager.clearFocus()
}

private fun selectDirection(value: HistoryDirection, directionState: MutableState<HistoryDirection>) {
    setDirection(directionState, value)
}

private fun selectContent(value: HistoryContent, contentState: MutableState<HistoryContent>) {
    setContent(contentState, value)
}

private fun openMessage(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    messageList: List<DisplayMessage>,
    scope: CoroutineScope,
    activeIdState: MutableState<String?>,
    listState: LazyListState,
    index: Int
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // The index must be a valid position in messageList. The same index is passed to the scroll,
    // which assumes the lazy list's item positions match messageList.
    setActiveId(activeIdState, messageList[index].id)
    // The animated scroll suspends, so it runs in scope and this function returns before scrolling
    // finishes.
    scope.launch { listState.animateScrollToItem(index) }
}
