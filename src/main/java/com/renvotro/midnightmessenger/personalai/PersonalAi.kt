/*
 * Keeps one in-memory copy of the personal AI state and the status of the model download for the
 * whole process, and publishes each of them as a StateFlow. load reads the state from
 * PersonalAiStore once under a mutex. update and wipe go through the same mutex, so the in-memory
 * value stays in step with storage. startDownload checks the network and enqueues a worker, and
 * runDownload does the transfer, writing its progress into download. revision goes up after a
 * wipe, a finished download, a model deletion or forget, so observers know to refresh.
 */
package com.renvotro.midnightmessenger.personalai

import android.content.Context
import com.renvotro.midnightmessenger.cherami.CherAmiCompanion
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PersonalAi {
    /**
     * Remembered by startDownload, runDownload and deleteModel so that cancelDownload, which takes
     * no Context, can still cancel the worker.
     */
    @Volatile private var appContext: Context? = null
    private var downloadJob: Job? = null
    /**
     * Created lazily on the first call that passes a Context and reused after that; forget clears
     * it, so the next access builds a new store.
     */
    private var store: PersonalAiStore? = null
    /**
     * A SupervisorJob keeps one failing launch from cancelling the scope and the launches that
     * come after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises every read and write of the state in load, update and wipe; Mutex is not
     * reentrant, so code holding it must not call load.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<PersonalAiState?>(null)
    val state: StateFlow<PersonalAiState?> = mutableState
    private val mutableUnreadable = MutableStateFlow(false)
    val unreadable: StateFlow<Boolean> = mutableUnreadable
    private val mutableDownload = MutableStateFlow<Download?>(null)
    val download: StateFlow<Download?> = mutableDownload
    private val mutableRevision = MutableStateFlow(0)
    val revision: StateFlow<Int> = mutableRevision

    sealed interface Download {
        data class Running(val done: Long, val total: Long) : Download {
            /**
             * Integer percent of done over total, e.g. done 250 and total 1000 give 25. A total of
             * 0 or less gives 0, and a done larger than total is capped at 100.
             */
            val percent: Int get() = if (total <= 0) 0 else (done * 100 / total).toInt().coerceIn(0, 100)
        }

        data class Stopped(val result: ModelDownloadResult) : Download
    }

    private fun store(context: Context): PersonalAiStore = store ?: PersonalAiStore(context).also { store = it }

    /** Load once and keep in memory; an unreadable store is remembered and yields null. */
    suspend fun load(context: Context): PersonalAiState? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A state already in memory is returned without touching storage, and a remembered
            // unreadable store returns null at once, so a corrupt file is not parsed again.
            mutableState.value ?: run {
                if (mutableUnreadable.value) return@withLock null
                try {
                    store(context).load().also { mutableState.value = it }
                } catch (_: PersonalAiStore.Unreadable) {
                    mutableUnreadable.value = true
                    null
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops. Other failures return
                    // null without setting the unreadable flag, so a later call tries the read
                    // again.
                    if (e is CancellationException) throw e
                    null
                }
            }
        }
    }

    /** Apply a change and persist. Returns false when nothing is loaded or storage failed. */
    suspend fun update(context: Context, change: (PersonalAiState) -> PersonalAiState): Boolean = withContext(Dispatchers.IO) {
        // Runs before taking the lock because load takes the same non-reentrant mutex; calling it
        // inside withLock would suspend forever.
        load(context)
        mutex.withLock {
            val current = mutableState.value ?: return@withLock false
            val next = change(current)
            val ok = runCatching { store(context).save(next) }.isSuccess
            // The new state replaces the old one only after save succeeds, so memory never gets
            // ahead of what is on disk.
            if (ok) mutableState.value = next
            ok
        }
    }

    /** Stop the download, free the engine and wipe the stored state; returns the revision before the bump. */
    suspend fun wipe(context: Context): Int = withContext(Dispatchers.IO) {
        downloadJob?.cancel()
        downloadJob = null
        PersonalAiDownloadWorker.cancel(context.applicationContext)
        mutableDownload.value = null
        LlamaEngine.get(context).release()
        mutex.withLock {
            store(context).wipe()
            // A fresh default state, not null, so the next load returns it without reading the
            // wiped store.
            mutableState.value = PersonalAiState()
            CherAmiCompanion.forget()
            mutableUnreadable.value = false
        }
        // Postfix increment returns the old value, e.g. revision 3 returns 3 and leaves 4.
        mutableRevision.value++
    }

    // ---- Model lifecycle ----

    fun availability(context: Context): PersonalAiAvailability =
        PersonalAiDevice.availability(context.applicationContext, OpenModelCatalog.load(context), OpenModelStore(context))

    fun ready(context: Context): Boolean = availability(context) is PersonalAiAvailability.Ready

    /** Engine only when ready; null when not. */
    fun assistant(context: Context): PersonalAssistant =
        PersonalAssistant(if (ready(context)) LlamaEngine.get(context) else null)

    /** Free the loaded model. */
    fun releaseEngine(context: Context) {
        scope.launch { LlamaEngine.get(context).release() }
    }

    /** Start (or continue) the model download. */
    fun startDownload(context: Context) {
        val app = context.applicationContext
        appContext = app

        // Returns quietly when the model is ready, unsupported, or otherwise not in the
        // NeedsDownload state.
        val needsDownload = availability(app) as? PersonalAiAvailability.NeedsDownload
        val model = needsDownload?.model ?: return

        synchronized(this) {
            // Reads the preference from memory only; when nothing is loaded yet, this is false.
            val onMobile = mutableState.value?.downloadOnMobile == true
            // A failed network check is reported instead of starting the worker.
            OpenModelDownloader.networkCheck(app, onMobile)?.let {
                mutableDownload.value = Download.Stopped(it)
                return
            }
            val partial = OpenModelStore(app).partFile(model).length()
            // Progress is seeded only when no download is shown as Running, so a repeated call
            // does not reset it. The seed is the length of the partial file capped to the model
            // size, e.g. 600 of 1000 bytes gives Running(600, 1000).
            if (mutableDownload.value !is Download.Running) {
                val resumed = partial.coerceIn(0L, model.size)
                mutableDownload.value = Download.Running(resumed, model.size)
            }
            PersonalAiDownloadWorker.enqueue(app, onMobile)
        }
    }

    /** Report a Running download when a worker is still pending but nothing is shown yet. */
    suspend fun refreshDownload(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val model = (availability(app) as? PersonalAiAvailability.NeedsDownload)?.model ?: return@withContext
        // Only fills an empty display; a Running or Stopped value already shown is left alone.
        if (mutableDownload.value == null && PersonalAiDownloadWorker.pending(app)) {
            val resumed = OpenModelStore(app).partFile(model).length().coerceIn(0L, model.size)
            mutableDownload.value = Download.Running(resumed, model.size)
        }
    }

    internal suspend fun runDownload(context: Context): ModelDownloadResult {
        val app = context.applicationContext
        appContext = app
        load(app)
        val availability = availability(app)
        val needsDownload = availability as? PersonalAiAvailability.NeedsDownload ?: run {
            mutableDownload.value = null
            // Ready counts as Done. Any other availability that is not NeedsDownload is reported
            // as ChecksumMismatch.
            return if (availability is PersonalAiAvailability.Ready) ModelDownloadResult.Done else ModelDownloadResult.ChecksumMismatch
        }
        val model = needsDownload.model
        val store = OpenModelStore(app)
        mutableDownload.value = Download.Running(store.partFile(model).length().coerceIn(0L, model.size), model.size)
        val result = OpenModelDownloader(store).download(model) { done, total ->
            mutableDownload.value = Download.Running(done, total)
        }
        // A finished download clears the display, while every other result stays visible as
        // Stopped.
        mutableDownload.value = if (result == ModelDownloadResult.Done) null else Download.Stopped(result)
        if (result == ModelDownloadResult.Done) mutableRevision.value++
        return result
    }

    fun hasPartialDownload(context: Context): Boolean {
        val app = context.applicationContext
        val model = (availability(app) as? PersonalAiAvailability.NeedsDownload)?.model ?: return false
        // The model must still need a download, and its partial file must hold at least one byte.
        return OpenModelStore(app).partFile(model).length() > 0
    }

    fun cancelDownload() {
        synchronized(this) {
            downloadJob?.cancel()
            downloadJob = null
            // The worker can only be cancelled with an app Context seen earlier.
            appContext?.let { PersonalAiDownloadWorker.cancel(it) }
            mutableDownload.value = null
        }
    }

    /** Delete the weights. */
    fun deleteModel(context: Context) {
        val app = context.applicationContext
        appContext = app
        // Cancels first so that no download writes into the model store while it is being deleted.
        cancelDownload()
        scope.launch {
            LlamaEngine.get(app).release()
            OpenModelStore(app).deleteAll()
            mutableRevision.value++
        }
    }

    /** Pretty JSON export of the current state (null = nothing to export). */
    fun exportJson(): String? = mutableState.value?.toJson()?.toString(2)

    /**
     * Learn the style profile from my own sent messages; returns how many samples were added.
     */
    suspend fun learnNow(context: Context): Int = withContext(Dispatchers.Default) {
        val current = load(context) ?: return@withContext 0
        if (!current.profile.learnFromSent) return@withContext 0
        // The learned profile's timestamp is the baseline; if nothing has been learned yet, 0 lets
        // every eligible sent message count.
        val since = current.profile.learned?.updatedAt ?: 0L
        // Gather sent texts per contact, then keep the most recent MAX_LEARN overall.
        val samples = SignalMessaging.contactList()
            .flatMap { SignalMessaging.conversation(it.accountId) }
            .filter { ownLearnable(it, since) }
            .sortedBy { it.at }
            .takeLast(MAX_LEARN)
            .mapNotNull { it.text }
        // With no new samples, nothing is saved and the learned profile keeps its timestamp.
        if (samples.isEmpty()) return@withContext 0
        val before = current.profile.learned?.samples ?: 0
        var added = 0
        update(context) { state ->
            val learned = PersonalAiStyleLearner.learn(samples, state.profile.learned, System.currentTimeMillis())
            // Counts samples from the learner's new total against the total before this run, e.g.
            // 40 before and 70 after means 30 added.
            added = learned.samples - before
            state.copy(profile = state.profile.copy(learned = learned))
        }
        added
    }

    /** Only my own first-party text, strictly after the baseline. */
    internal fun ownLearnable(e: ChatEntry, since: Long): Boolean =
        e.outgoing && e.kind == 0 && e.ai == null &&
            !e.isSealedLetter && e.groupId == null && e.at > since && !e.text.isNullOrBlank()

    /** Drop in-memory handles. */
    fun forget() {
        // Unlike wipe, this leaves storage, the worker and the engine alone. Only memory is reset,
        // so the next load reads the store again.
        downloadJob?.cancel()
        downloadJob = null
        mutableDownload.value = null
        mutableState.value = null
        mutableUnreadable.value = false
        store = null
        mutableRevision.value++
    }

    /**
     * Upper bound on sent messages per learning run; the oldest matching messages beyond it are
     * dropped.
     */
    const val MAX_LEARN = 300
}
