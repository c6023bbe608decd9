/*
 * Combines a local windowed message flow with optional carrier page fetching into one observable
 * history state. The request pair drives the local side: collectLatest restarts observe whenever
 * the limit or the retry counter changes. Carrier fetches run one at a time in pageJob.
 * loadEarlier asks the carrier for older pages until its cursor runs out, then grows the local
 * limit by 100 up to 5,000. A successful older page also grows the window. close cancels both
 * jobs.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.carrier.SmsHistoryCursor
import com.renvotro.midnightmessenger.carrier.SmsHistoryPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageHistorySession(
    private val scope: CoroutineScope,
    private val observe: (Int) -> Flow<MessageWindow>,
    private val loadPage: suspend (SmsHistoryCursor?) -> Result<SmsHistoryPage>,
    private val carrier: Boolean,
) {
    private val mutable = MutableStateFlow(MessageHistoryState())
    val state: StateFlow<MessageHistoryState> = mutable
    /**
     * First is the local window limit. Second is a retry counter that only changes the pair so
     * StateFlow emits again with the same limit.
     */
    private val request = MutableStateFlow(100 to 0)
    /**
     * Cursor for the next older carrier page. Null after initialization means the carrier has
     * nothing older.
     */
    private var next: SmsHistoryCursor? = null
    /**
     * Stays false until the first successful page, so hasEarlier assumes the carrier may still
     * have more.
     */
    private var pageInitialized = false
    private var pageJob: Job? = null
    private var lastAttemptEarlier = false
    private val observation: Job
    init {
        observation = scope.launch {
            // A new request cancels the previous observe collection before starting the next one.
            request.collectLatest { (limit, _) ->
                try {
                    observe(limit).collect { window ->
                        mutable.update { it.copy(window = window, loaded = true, localError = false) }
                        updateEarlier()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Cleared again by the next window the flow emits.
                    mutable.update { it.copy(localError = true) }
                }
            }
        }
        if (carrier) refresh()
    }

    // Earlier history exists if the local window has more, or the carrier may still have unfetched pages.
    private fun updateEarlier() = mutable.update {
        it.copy(
            hasEarlier = it.window.hasEarlier || (carrier && (!pageInitialized || next != null)),
            atLimit = request.value.first >= 5_000,
        )
    }

    fun retryLocal() { request.value = request.value.copy(second = request.value.second + 1) }
    fun retry() {
        // Ignored while a fetch is running, so cursor updates never overlap.
        if (pageJob?.isActive == true) return
        if (state.value.localError) retryLocal()
        // Repeats the direction of the last failed fetch.
        if (state.value.carrierError) fetch(lastAttemptEarlier)
    }
    fun refresh() {
        if (pageJob?.isActive == true) return
        if (state.value.localError) retryLocal()
        if (carrier) fetch(earlier = false)
    }
    fun loadEarlier() {
        if (pageJob?.isActive == true || state.value.atLimit) return
        if (carrier && (!pageInitialized || next != null)) fetch(earlier = true)
        else growWindow()
    }

    private fun growWindow() {
        // For example, 4,950 + 100 is capped to 5,000. The retry counter is kept unchanged.
        request.value = (request.value.first + 100).coerceAtMost(5_000) to request.value.second
        updateEarlier()
    }

    private fun fetch(earlier: Boolean) {
        lastAttemptEarlier = earlier
        mutable.update { it.copy(carrierError = false, busy = true) }
        pageJob = scope.launch {
            try {
                // A refresh, or any fetch before the first success, starts from the newest page
                // (null cursor).
                val cursor = if (earlier && pageInitialized) next else null
                val result = loadPage(cursor)
                val failure = result.exceptionOrNull()
                // loadPage may wrap cancellation in a Result. Rethrowing it cancels the job
                // instead of flagging a carrier error.
                if (failure is CancellationException) throw failure
                result.fold(
                    onSuccess = { page ->
                        if (earlier || !pageInitialized) {
                            next = page.next
                        }
                        pageInitialized = true
                        if (earlier) growWindow()
                    },
                    onFailure = { mutable.update { it.copy(carrierError = true) } },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutable.update { it.copy(carrierError = true) }
            } finally {
                // Runs even on cancellation, so busy is always cleared and hasEarlier recomputed.
                mutable.update { it.copy(busy = false) }
                updateEarlier()
            }
        }
    }

    fun close() { pageJob?.cancel(); observation.cancel() }
}
