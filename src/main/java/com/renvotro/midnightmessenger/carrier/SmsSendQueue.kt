/*
 * Runs at most one SMS send at a time per conversation and publishes its progress as a StateFlow
 * of SmsSendState keyed by conversation id. start claims the conversation by setting busy with a
 * new sequence through compareAndSet, then launches submit followed by afterHandoff, and writes
 * feedback only while its sequence is still current. dismiss clears finished feedback, and
 * startMms sends outside this busy tracking.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.model.Conversation
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SmsSendQueue(
    private val scope: CoroutineScope,
    private val submit: suspend (OutgoingSmsRequest) -> Result<String>,
    private val afterHandoff: suspend (OutgoingSmsRequest) -> Boolean,
    private val sendMms: suspend (MmsDraft) -> String,
) {
    /**
     * Flows are created lazily and never removed, so state() and start() always observe the same
     * flow for an id.
     */
    private val states = ConcurrentHashMap<String, MutableStateFlow<SmsSendState>>()

    private fun mutable(id: String): MutableStateFlow<SmsSendState> =
        states.computeIfAbsent(id) { MutableStateFlow(SmsSendState()) }

    fun state(id: String): StateFlow<SmsSendState> = mutable(id)

    fun start(request: OutgoingSmsRequest): Boolean {
        val state = mutable(request.conversationId)
        // This retries until it either sees a send in flight and refuses, or atomically installs
        // busy with the next sequence (4 becomes 5, with feedback and problem cleared).
        while (true) {
            val current = state.value
            if (current.busy) return false
            val next = SmsSendState(busy = true, sequence = current.sequence + 1)
            if (state.compareAndSet(current, next)) break
        }
        val claimed = state.value.sequence

        val launched = scope.launch {
            // It starts as INTERRUPTED, so cancellation or a fatal error before any outcome is
            // assigned still reports INTERRUPTED.
            var feedback: SmsSendFeedback? = SmsSendFeedback.INTERRUPTED
            var failure: SmsSendProblem? = null
            var cancellation: CancellationException? = null
            var fatal: Throwable? = null

            try {
                val result = submit(request)
                // A cancellation wrapped in the Result is rethrown, so it is handled as
                // cancellation rather than as a failed send.
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                if (result.isFailure) {
                    failure = (result.exceptionOrNull() as? SmsPreflightException)?.problem
                    feedback = SmsSendFeedback.FAILED
                } else {
                    // Submit already succeeded, so afterHandoff returning false or throwing only
                    // downgrades the outcome to DRAFT_REVIEW.
                    feedback = try {
                        if (afterHandoff(request)) {
                            SmsSendFeedback.HANDOFF
                        } else {
                            SmsSendFeedback.DRAFT_REVIEW
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        SmsSendFeedback.DRAFT_REVIEW
                    }
                }
            } catch (cancelled: CancellationException) {
                cancellation = cancelled
            } catch (error: Exception) {
                feedback = SmsSendFeedback.FAILED
                failure = (error as? SmsPreflightException)?.problem
            } catch (error: Throwable) {
                fatal = error
            } finally {
                while (true) {
                    val current = state.value
                    // Only the send that still owns the current sequence may publish; otherwise
                    // the state is written back unchanged.
                    val next = if (current.sequence != claimed) {
                        current
                    } else {
                        current.copy(
                            busy = false,
                            feedback = feedback,
                            problem = failure,
                        )
                    }
                    if (state.compareAndSet(current, next)) break
                }
            }
            // These are rethrown only after busy is released, so the job still completes with its
            // cancellation or error.
            cancellation?.let { throw it }
            fatal?.let { throw it }
        }
        // Releases a send that ended while still marked busy.
        launched.invokeOnCompletion {
            // This matters when the body never reached its finally, such as a job cancelled before
            // it started running.
            while (true) {
                val current = state.value
                if (!current.busy || current.sequence != claimed) break
                val recovered = current.copy(
                    busy = false,
                    feedback = SmsSendFeedback.INTERRUPTED,
                )
                if (state.compareAndSet(current, recovered)) break
            }
        }
        return true
    }

    /**
     * Hands a picture message to Android for the conversation's one recipient and returns its
     * transaction id; once handed off, the conversation's text draft is cleared if it still holds
     * the sent text. Blank text sends the attachments alone.
     */
    suspend fun startMms(conversation: Conversation, text: String, subscriptionId: Int, attachmentIds: List<String>): String {
        val id = sendMms(
            MmsDraft(conversation.id, listOf(conversation.address), null, text.takeIf(String::isNotBlank), attachmentIds, subscriptionId),
        )
        // afterHandoff runs only for non-blank text, reusing the SMS request shape so the same
        // draft handling applies.
        if (text.isNotBlank()) {
            try {
                afterHandoff(OutgoingSmsRequest(conversation.id, conversation.address, text, subscriptionId))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The message is already with Android; a draft left behind is only reviewed later.
            }
        }
        return id
    }

    fun dismiss(id: String, sequence: Long) {
        val state = mutable(id)
        while (true) {
            val current = state.value
            // A dismissal is ignored while a send runs or for an outdated sequence, so it cannot
            // erase feedback from a newer send.
            if (current.busy || current.sequence != sequence) return
            val next = current.copy(feedback = null, problem = null)
            if (state.compareAndSet(current, next)) return
        }
    }
}
