package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.StoryAudience
import com.renvotro.midnightmessenger.signalpilot.UpdatePosting
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs Signal Updates (story posting) one item at a time so a batch from the share sheet goes out in
 * order and can be retried after a failure. Progress is published for the view model to render;
 * queue decisions (which item is posting, what has failed or finished) live in the shared
 * UpdatePosting helper.
 */
object UpdatePoster {

    /** One item to post: prepared media and an optional caption. */
    class Item(val media: PreparedMedia, val caption: String?)

    /** A whole share waiting to be posted, remembered so a failed one can be retried. */
    class Payload(
        val audience: StoryAudience,
        val viewers: List<String>,
        val hours: Int,
        val text: TextCard?,
        val items: List<Item>,
        /** Stand-in cards for the privacy-preview run - never sent, only paced and marked with a preview note. */
        val synthetic: Boolean = false,
    )

    class TextCard(
        val text: String,
        val font: String,
        val background: String,
        val background2: String?,
        val textColor: String?,
        val motion: String?,
    )

    /**
     * Main.immediate keeps every map and flag on the main thread, so they need no locks.
     * SupervisorJob stops one failed run from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val queue = UpdatePosting.Queue()
    // Keyed by queue id: what each batch posts, and how far it has got.
    private val payloads = mutableMapOf<String, Payload>()
    private val nextPart = mutableMapOf<String, Int>()
    private var running = false

    /** Current progress, or null if nothing is queued. */
    var status: UpdatePosting.Status? by mutableStateOf(null)
        private set

    /** Counts every successful post. */
    var postedCount by mutableIntStateOf(0)
        private set

    private fun publish() {
        status = queue.status()
    }

    /** Queue a prepared share and start posting it if nothing else is. */
    fun share(context: Context, payload: Payload) {
        val total = if (payload.text != null) 1 else payload.items.size
        // An empty share is never queued.
        if (total == 0) return
        val id = UUID.randomUUID().toString()
        queue.add(id, total)
        payloads[id] = payload
        nextPart[id] = 0
        publish()
        // The application context is used because the coroutine can outlive the calling screen.
        pump(context.applicationContext)
    }

    /** Put a failed item back in the queue and continue. */
    fun retry(context: Context, id: String) {
        queue.retry(id)
        publish()
        pump(context.applicationContext)
    }

    fun dismiss(id: String) {
        // Stored data is dropped only when the queue accepts the dismissal.
        if (queue.dismiss(id)) {
            payloads.remove(id)
            nextPart.remove(id)
        }
        publish()
    }

    /** Plain-language progress line for the share banner, or null when there is nothing to show. */
    fun statusText(context: Context): String? {
        val items = queue.all
        val posting = items.firstOrNull { it.phase == UpdatePosting.Phase.POSTING }
            ?: items.firstOrNull { it.phase == UpdatePosting.Phase.WAITING }
        if (posting != null) {
            // The chosen entry may itself be WAITING, so it is excluded from the waiting count.
            val waiting = items.count { it.phase == UpdatePosting.Phase.WAITING && it !== posting }
            // This shows the part being sent now, capped at the total. For example, 2 posted of 3
            // gives "3 of 3".
            val sent = (posting.posted + 1).coerceAtMost(posting.total)
            val base = if (posting.total > 1) {
                context.getString(R.string.upd_posting_n_of, sent, posting.total)
            } else {
                context.getString(R.string.upd_status_posting_one)
            }
            return base + if (waiting > 0) " · " + context.getString(R.string.upd_status_more_waiting, waiting) else ""
        }
        val failed = items.lastOrNull { it.phase == UpdatePosting.Phase.FAILED }
        if (failed != null) {
            // For example, 5 total with 2 posted leaves 3. The count is appended only when more
            // than one is left.
            val left = failed.total - failed.posted
            val reason = failed.problem ?: context.getString(R.string.upd_status_didnt_post)
            val partial = if (failed.posted > 0) {
                context.getString(R.string.upd_posted_partly, failed.posted, failed.total, reason)
            } else {
                reason
            }
            return partial + if (left > 1) " " + context.getString(R.string.upd_status_left, left) else ""
        }
        val done = items.lastOrNull { it.phase == UpdatePosting.Phase.DONE }
        if (done != null) {
            return if (done.total > 1) {
                context.getString(R.string.upd_status_posted_n, done.total)
            } else {
                context.getString(R.string.upd_status_posted)
            }
        }
        return null
    }

    private fun pump(context: Context) {
        // At most one posting loop runs at a time. Later shares only join the queue and are picked
        // up by the loop already running.
        if (running) return
        running = true
        scope.launch {
            try {
                while (true) {
                    val current = queue.next() ?: break
                    publish()
                    // The loop stops when no payload is stored for the queued id.
                    val payload = payloads[current.id] ?: break
                    var part = nextPart[current.id] ?: 0
                    val parts = if (payload.text != null) 1 else payload.items.size
                    var failed: String? = null
                    while (part < parts) {
                        if (payload.synthetic) {
                            // Preview cards aren't sent; just pace them.
                            delay(900)
                        } else {
                            failed = postPart(context, payload, part)
                            if (failed != null) break
                        }
                        // The resume point advances only after a part succeeds. A retry then
                        // continues at the first unsent part and does not repost earlier ones.
                        part++
                        nextPart[current.id] = part
                        queue.posted(current.id, if (payload.synthetic) context.getString(R.string.upd_preview_note) else null)
                        postedCount++
                        publish()
                    }
                    if (failed != null) {
                        queue.failed(current.id, failed)
                        publish()
                    } else {
                        payloads.remove(current.id)
                    }
                }
            } finally {
                // The flag is reset even on exception or cancellation, so a later share or retry
                // can start the loop again.
                running = false
                publish()
            }
        }
    }

    /**
     * Returns a problem text, or null on success. The index is unused for a text card.
     */
    private suspend fun postPart(context: Context, p: Payload, index: Int): String? {
        val text = p.text
        return if (text != null) {
            SignalMessaging.sendStory(
                context, p.viewers, null, null, text.background,
                text.text, text.font, text.background2, text.textColor, text.motion,
                p.audience.id, p.hours,
            )
        } else {
            val item = p.items[index]
            SignalMessaging.sendStory(
                context, p.viewers, item.media, item.caption, null, null,
                audience = p.audience.id, hours = p.hours,
            )
        }
    }
}
