/*
 * Translates received chat messages and an outgoing draft with an optional on-device engine, and
 * exposes the results as Compose state. need and previewOutgoing mark work as waiting and append
 * it to a queue list per language pair, then pump starts one coroutine if none is active. That
 * coroutine takes one pair's list at a time, sends its texts through ShieldedTranslation in one
 * call, and writes translations, failures and the problem flag back into the state maps. Result
 * keys join the entry key, a hash of its text and the target, so edited text gets a fresh key.
 */
package com.renvotro.midnightmessenger.translate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ShieldedTranslation
import com.renvotro.midnightmessenger.signalpilot.SimpleLanguageDetector

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * On-device translation of chat messages for display. Queued texts are batched per (source→target) pair
 * (one engine call per batch) and the batches run serially on a single worker. Received-message
 * translations and the outgoing draft preview share the queue and the worker; results are keyed by the
 * entry's stable key so scrolling reuses the cache.
 */
class ChatTranslator(
    private val engine: OnDeviceTranslator?,
    private val scope: CoroutineScope,
) {
    /**
     * Queue key; inside this class it shadows kotlin.Pair.
     */
    private data class Pair(val from: String, val to: String)
    private data class Item(val key: String, val text: String)

    /**
     * False whenever no engine was supplied, which disables need and previewOutgoing.
     */
    val available: Boolean get() = engine != null && engine.engineAvailable
    fun ready(from: String, to: String): Boolean = engine != null && engine.ready(from, to)
    fun offered(from: String, to: String): Boolean = engine != null && engine.offered(from, to)

    // Translations + failures/waiting, keyed key#textHash>target.
    private val results = mutableStateMapOf<String, String>()
    private val failed = mutableStateMapOf<String, Boolean>()
    private val waiting = mutableStateMapOf<String, Boolean>()
    var problem by mutableStateOf(false)
        private set
    // "Show original" toggle per entry key — client-local rendering.
    private val flipped = mutableStateMapOf<String, Boolean>()

    // Translation preview of the outgoing draft.
    var outgoingSource by mutableStateOf<String?>(null); private set
    var outgoingText by mutableStateOf<String?>(null); private set
    var outgoingFailed by mutableStateOf(false); private set
    var generation by mutableIntStateOf(0); private set

    // Session-lived language-ID cache (key + content-hash); a null detection is cached as well.
    private val detected = HashMap<String, String?>()

    fun language(entry: ChatEntry): String? {
        // Non-messages and sealed letters never get a language, so need ignores them.
        if (!entry.isMessage || entry.isSealedLetter) return null
        val text = entry.text ?: return null
        if (text.isEmpty() || entry.sticker != null || entry.poll != null || entry.payment != null) return null
        // Adding the text hash makes edited text detect again instead of reusing the old answer.
        val cacheKey = key(entry) + "#" + text.hashCode()
        // containsKey is needed because a cached null and a missing entry both read as null.
        if (detected.containsKey(cacheKey)) return detected[cacheKey]
        val detectedLanguage = SimpleLanguageDetector.detect(text)
        detected[cacheKey] = detectedLanguage
        return detectedLanguage
    }

    // The detected languages of the last 40 received messages.
    fun theirLanguages(entries: List<ChatEntry>): List<String?> =
        entries.filter { !it.outgoing && it.isMessage }.takeLast(40).map { language(it) }

    private fun resultKey(entry: ChatEntry, target: String): String =
        key(entry) + "#" + (entry.text ?: "").hashCode() + ">" + target

    fun translation(entry: ChatEntry, target: String): String? = results[resultKey(entry, target)]
    fun isPending(entry: ChatEntry, target: String): Boolean {
        // Pending only while the waiting marker is set and neither a result nor a failure exists
        // yet.
        val k = resultKey(entry, target); return results[k] == null && failed[k] != true && waiting[k] == true
    }

    fun isShowingOriginal(entry: ChatEntry): Boolean = flipped[key(entry)] == true

    fun flip(entry: ChatEntry) {
        val k = key(entry)
        // Removing rather than storing false keeps the map to entries currently showing the
        // original.
        if (flipped[k] == true) flipped.remove(k) else flipped[k] = true
    }

    fun need(entry: ChatEntry, target: String) {
        if (!available || entry.outgoing) return
        val from = language(entry) ?: return
        // Nothing is queued when the languages match or the pair's model is not ready.
        if (from == target || !ready(from, target)) return
        val k = resultKey(entry, target)
        // A stored result, a failure or a waiting marker blocks requeueing; failures stay blocked
        // until retry clears them.
        if (results.containsKey(k) || failed[k] == true || waiting[k] == true) return
        waiting[k] = true
        // New pairs go to the end of the LinkedHashMap, so the worker serves pairs in
        // first-request order.
        val items = queue.getOrPut(Pair(from, target)) { mutableListOf() }
        val text = entry.text ?: return
        items.add(Item(k, text))
        pump()
    }

    // ---- Outgoing preview ------------------------------------------------------------------

    fun previewOutgoing(draft: String, from: String, to: String) {
        if (!available || from == to) return
        if (draft.isBlank()) { clearOutgoing(); return }
        // The same draft is not queued again once it has a translation or a failure.
        if (outgoingSource == draft && (outgoingText != null || outgoingFailed)) return
        outgoingSource = draft; outgoingText = null; outgoingFailed = false
        // Older queued drafts are dropped so only the latest is translated; one already inside a
        // running batch still finishes, but its output is only stored if it matches
        // outgoingSource.
        queue.forEach { (_, items) -> items.removeAll { it.key == DRAFT } }
        // An unready pair shows as a failed preview instead of queueing.
        if (!ready(from, to)) { outgoingFailed = true; return }
        queue.getOrPut(Pair(from, to)) { mutableListOf() }.add(Item(DRAFT, draft))
        pump()
    }

    fun clearOutgoing() {
        outgoingSource = null; outgoingText = null; outgoingFailed = false
        // A draft inside a running batch is not stopped, but with outgoingSource null its result
        // is discarded.
        queue.forEach { (_, items) -> items.removeAll { it.key == DRAFT } }
    }

    // Clear failures and bump the generation counter.
    fun retry() { failed.clear(); problem = false; generation++ }

    // ---- Serial worker ---------------------------------------------------------------------

    private var worker: Job? = null
    /**
     * Insertion-ordered so pairs are served first-come.
     */
    private val queue = LinkedHashMap<Pair, MutableList<Item>>()

    private fun pump() {
        // Only one worker runs; items added while it runs are picked up by its loop.
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                // The coroutine ends once every list is empty; a later pump starts a new one.
                val entry = queue.entries.firstOrNull { it.value.isNotEmpty() } ?: break
                val pair = entry.key
                val items = entry.value.toList()
                // Removing the pair first means texts queued during translation land in a fresh
                // list for the next round.
                queue.remove(pair)
                val translator = engine ?: return@launch
                try {
                    // Outputs are read by index, so the i-th result belongs to the i-th item.
                    val translated = ShieldedTranslation.translate(items.map { it.text }) {
                        translator.translate(it, pair.from, pair.to)
                    }
                    items.forEachIndexed { i, it ->
                        val out = translated[i]
                        if (it.key == DRAFT) { if (outgoingSource == it.text) outgoingText = out } else results[it.key] = out
                    }
                    problem = false
                } catch (c: CancellationException) {
                    // Rethrown so cancelling the scope stops the worker instead of counting as a
                    // failure.
                    throw c
                } catch (_: Exception) {
                    // One exception marks every item in the batch as failed.
                    items.forEach { if (it.key == DRAFT) { if (outgoingSource == it.text) outgoingFailed = true } else failed[it.key] = true }
                    problem = true
                } finally {
                    // Runs on success and failure alike, so isPending turns false for every
                    // non-draft item in the batch.
                    items.forEach { if (it.key != DRAFT) waiting.remove(it.key) }
                }
            }
        }
    }

    companion object {
        /**
         * Cannot collide with result keys, which always contain "#" and ">".
         */
        private const val DRAFT = "draft"

        /**
         * Falls back to peerAccountId when fromAccountId is null; for example sender "a" at 5
         * gives "a|5".
         */
        fun key(entry: ChatEntry): String = "${entry.fromAccountId ?: entry.peerAccountId}|${entry.at}"
    }
}
