package com.renvotro.midnightmessenger.personalai

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.Charsets

/**
 * The fundamental engine. Loads the user's personal model and generates answers on-device.
 *
 * Stability specifics that matter on a real device:
 *  - inference runs on ONE dedicated, normal-priority thread (never the UI thread, never an unbounded pool),
 *    serialized behind a [Mutex] so two asks can't overlap;
 *  - every ask has a hard timeout that cancels generation from the native side instead of leaking a stuck thread;
 *  - we free the model on trim / low memory when idle, fail closed (no model) if it isn't there, and never log
 *    the prompt or output;
 *  - the loaded model is kept resident for speed.
 *
 * App-scoped (get(context)) so the model stays warm across asks instead of reloading per message.
 */
class LlamaEngine(private val app: Context) : LocalModel {

    private val mutex = Mutex()
    private val runner = Executors.newSingleThreadExecutor { r -> Thread(r, "personal-ai").apply { priority = Thread.NORM_PRIORITY } }
    /**
     * handle and loadedFile are only read or written while the mutex is held. loaded is volatile
     * so isLoaded can be read without the lock.
     */
    private var handle = 0L
    private var loadedFile: String? = null
    private val random = SecureRandom()

    @Volatile
    private var loaded = false
    val isLoaded: Boolean get() = loaded

    override suspend fun generate(request: PersonalAiRequest): String = withContext(Dispatchers.Default) {
        mutex.withLock {
            val h = load()
            val prompt = PersonalAiPrompts.chatML(request).toByteArray(Charsets.UTF_8)
            val done = CompletableDeferred<ByteArray?>()
            // Native decode runs on the single dedicated thread; the lock is held until it finishes, so the model
            // is never freed out from under a still-running decode.
            runner.execute { done.complete(runCatching { LlamaNative.nativeGenerate(h, prompt, request.maxTokens, request.temperature, random.nextInt()) }.getOrNull()) }
            val bytes = try {
                withTimeout(TIMEOUT_MS) { done.await() }
            } catch (t: TimeoutCancellationException) {
                LlamaNative.nativeCancel(h)            // stop decode cooperatively, then AWAIT its thread before the lock frees
                // TimeoutCancellationException is a subclass of CancellationException, so this
                // catch must stay first. Waiting here cannot hang, because the runner always
                // completes done, even when the native call throws.
                withContext(NonCancellable) { done.await() }
                // Returning null lets the code below clear the prompt and report NoAnswer for a
                // timed-out ask.
                null
            } catch (t: CancellationException) {
                LlamaNative.nativeCancel(h)            // ask was abandoned: cancel decode and await it so the model
                withContext(NonCancellable) { done.await() }   // is never freed under a still-running decode, and the thread can't leak
                // The rethrow skips the clearing below, so the prompt is cleared here.
                prompt.fill(0)
                throw t
            }
            prompt.fill(0)                             // drop the prompt copy from the heap
            val out = bytes?.let { String(it, Charsets.UTF_8).also { _ -> it.fill(0) } }
            if (out.isNullOrBlank()) throw PersonalAiError.NoAnswer()
            out
        }
    }

    private suspend fun load(): Long {
        val avail = PersonalAiDevice.availability(app, OpenModelCatalog.load(app), OpenModelStore(app))
        val ready = avail as? PersonalAiAvailability.Ready ?: throw PersonalAiError.NoModel()
        val path = ready.file.absolutePath
        // The resident model is reused only when the same file is still the ready one. Any other
        // file forces a reload.
        if (handle != 0L && loadedFile == path) return handle          // already resident — fast path
        freeLocked()                                                   // free any previous model BEFORE measuring headroom (a model swap would otherwise peak at old+new)
        val mem = PersonalAiDevice.memory(app)
        if (mem == null || mem.lowMemory || mem.availMem < PersonalAiDevice.neededFreeBytes(ready.model)) throw PersonalAiError.LowMemory()
        // Use half the cores (2..4) so on-device inference doesn't saturate the phone while the user uses it.
        val threads = ((Runtime.getRuntime().availableProcessors()) / 2).coerceIn(2, 4)
        val h = withContext(Dispatchers.IO) { runCatching { LlamaNative.nativeLoad(path, CONTEXT_TOKENS, threads) }.getOrDefault(0L) }
        // A native throw and a zero handle both end here. State was already cleared by freeLocked,
        // so nothing stays half-loaded.
        if (h == 0L) throw PersonalAiError.NoAnswer()
        handle = h
        loadedFile = path
        loaded = true
        return h
    }

    private fun freeLocked() { if (handle != 0L) runCatching { LlamaNative.nativeFree(handle) }; handle = 0L; loadedFile = null; loaded = false }

    /** Free the resident model. Never drops it while a generation is running. */
    suspend fun release() = mutex.withLock {
        freeLocked()
    }

    /**
     * Trim-callback path: must NOT block on the mutex (a generation may hold the lock for seconds).
     * Only frees when idle.
     */
    fun releaseSoon() {
        // tryLock keeps the callback thread from blocking. If a generation holds the lock, nothing
        // is freed this time.
        if (mutex.tryLock()) try { freeLocked() } finally { mutex.unlock() }
    }

    companion object {
        const val CONTEXT_TOKENS = 3072
        const val TIMEOUT_MS = 120_000L

        @Volatile
        private var shared: LlamaEngine? = null

        /** One engine per process so the loaded model stays warm across asks — not reloaded. */
        fun get(context: Context): LlamaEngine = shared ?: synchronized(this) {
            shared ?: LlamaEngine(context.applicationContext).also {
                shared = it
                // When the UI is hidden or memory runs low, let go of the resident model before the LMK does.
                context.applicationContext.registerComponentCallbacks(object : ComponentCallbacks2 {
                    // This covers TRIM_MEMORY_UI_HIDDEN and every higher trim level.
                    override fun onTrimMemory(level: Int) { if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) it.releaseSoon() }
                    @Deprecated("Deprecated in Java") override fun onLowMemory() { it.releaseSoon() }
                    override fun onConfigurationChanged(newConfig: Configuration) {}
                })
            }
        }
    }
}
