/*
 * Runs language-pack downloads in a process-wide IO scope and publishes per-language progress or
 * failure through a shared state map. Starting and cancelling downloads go through a lock on the
 * job table, so at most one active job exists per language. A successful download drops that
 * language's state entry and bumps the revision counter. Deletes also bump the revision, so
 * readers re-check installed status through installed().
 */
package com.renvotro.midnightmessenger.translate

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-wide download controller for language packs.
 *
 * Downloads run in a scope of their own, so they are not tied to any one screen.
 */
object TranslationPacks {

    sealed interface State {
        data class Running(val done: Long, val total: Long) : State {
            /**
             * Integer percentage clamped to 0..100, with a non-positive total reading as 0; for
             * example, done 250 of total 1000 gives 25.
             */
            val percent: Int get() = if (total <= 0) 0 else ((done * 100) / total).toInt().coerceIn(0, 100)
        }

        data class Stopped(val result: DownloadResult) : State
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = HashMap<String, Job>()

    private val mutableStates = MutableStateFlow<Map<String, State>>(emptyMap())
    val states: StateFlow<Map<String, State>> = mutableStates

    private val mutableRevision = MutableStateFlow(0)
    /** Bumps whenever a pack is installed or deleted, so installed-state readers recompute. */
    val revision: StateFlow<Int> = mutableRevision

    private fun put(language: String, state: State?) {
        // Uses an atomic update because progress callbacks on IO threads and callers on other
        // threads write the same map.
        mutableStates.update { current ->
            if (state == null) current - language else current + (language to state)
        }
    }

    fun download(context: Context, language: String) {
        val app = context.applicationContext
        val translator = OnDeviceTranslator.get(app) ?: return
        val pack = ModelCatalog.load(app)?.pack(language) ?: return
        synchronized(jobs) {
            // A download already running for this language is not started twice.
            if (jobs[language]?.isActive == true) return
            // When the network check blocks the download, its result is stored as a Stopped state
            // and no job is launched.
            ModelDownloader.networkCheck(app, ChatTranslateStore.allowsMobileData(app))?.let { blocked ->
                put(language, State.Stopped(blocked))
                return
            }
            // Seeds progress with the catalog's pack size until the downloader reports its own
            // totals.
            put(language, State.Running(0, pack.bytes))
            jobs[language] = scope.launch {
                val result = ModelDownloader(translator.store).download(pack.directions) { done, total ->
                    put(language, State.Running(done, total))
                }
                if (result == DownloadResult.Done) {
                    // Success leaves no state entry, so the only lasting signal of the install is
                    // the revision bump.
                    put(language, null)
                    mutableRevision.update { it + 1 }
                } else {
                    put(language, State.Stopped(result))
                }
            }
        }
    }

    fun cancel(language: String) {
        synchronized(jobs) {
            jobs.remove(language)?.cancel()
            put(language, null)
        }
    }

    fun delete(context: Context, language: String) {
        val app = context.applicationContext
        // Stops any running download for this language before its files are removed.
        cancel(language)
        val translator = OnDeviceTranslator.get(app) ?: return
        val pack = ModelCatalog.load(app)?.pack(language) ?: return
        scope.launch {
            // Closes the open translators before the store deletes the pack's files.
            translator.closeAll()
            translator.store.delete(pack)
            mutableRevision.value += 1
        }
    }

    /** Cancels every download and removes all installed packs. */
    fun deleteAll(context: Context) {
        val app = context.applicationContext
        synchronized(jobs) {
            jobs.values.forEach { it.cancel() }
            jobs.clear()
        }
        // The state map is cleared after the lock is released, not inside it.
        mutableStates.value = emptyMap()
        val translator = OnDeviceTranslator.get(app)
        scope.launch {
            translator?.closeAll()
            (translator?.store ?: ModelStore(app)).deleteAll()
            mutableRevision.value += 1
        }
    }

    fun installed(context: Context, language: String): Boolean {
        val translator = OnDeviceTranslator.get(context) ?: return false
        val pack = ModelCatalog.load(context)?.pack(language) ?: return false
        return translator.store.isInstalled(pack)
    }
}
