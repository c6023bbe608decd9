/*
 * Keeps the writing-style profile and its learning switch in an encrypted file and publishes them
 * as a state flow. Construction starts a load on an IO scope. Until that load finishes, loaded is
 * false, and both mutate and observeConfirmedSent do nothing. Load, mutate and
 * observeConfirmedSent all run under one mutex, so every change applies in order to the latest
 * state.
 */
package com.renvotro.midnightmessenger.ai

import android.content.Context
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidWritingStyleStore private constructor(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "ai-writing-style-v1.enc"))
    private val cipher = AndroidInboxCipher("midnight_select_ai_writing_style_v1")
    private val io = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutable = MutableStateFlow(WritingStyleState())
    val state: StateFlow<WritingStyleState> = mutable

    init {
        scope.launch { load() }
    }

    fun setEnabled(enabled: Boolean) {
        // Returns at once; the change is queued on the scope and waits for the mutex, so it cannot
        // apply before load finishes.
        scope.launch { mutate { it.copy(enabled = enabled) } }
    }

    fun reset() {
        scope.launch { mutate { it.copy(profile = WritingStyleProfile()) } }
    }

    suspend fun observeConfirmedSent(message: String) {
        io.withLock {
            val current = mutable.value
            // Skips learning until load has run, or when WritingStyleLearner, given the enabled
            // flag, decides this message should not be learned.
            if (!current.loaded || WritingStyleLearner.decision(current.enabled, message) != LearningDecision.LEARN) return
            save(current.copy(
                profile = WritingStyleLearner.observe(current.profile, message),
                error = null
            ))
        }
    }

    private suspend fun load() {
        io.withLock {
            // AtomicFile may have left only its ".bak" backup behind
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                mutable.value = WritingStyleState(loaded = true)
                return
            }
            val next = try {
                // A file over 4096 bytes throws here and ends in the paused error state.
                val bytes = file.openRead().use { stream ->
                    stream.readBytes().also { require(it.size <= 4096) }
                }
                val decoded = try {
                    WritingStyleProfileCodec.decode(cipher.decrypt(bytes))
                } finally {
                    // Zeroes the read buffer even when decrypting or decoding throws.
                    bytes.fill(0)
                }
                WritingStyleState(decoded.first, decoded.second, loaded = true)
            } catch (_: Exception) {
                WritingStyleState(loaded = true, error = "Style learning is paused. Reset it to start again.")
            }
            mutable.value = next
        }
    }

    private suspend fun mutate(change: (WritingStyleState) -> WritingStyleState) {
        io.withLock {
            val current = mutable.value
            if (!current.loaded) return
            save(change(current).copy(error = null))
        }
    }

    private fun save(next: WritingStyleState) {
        try {
            val encrypted = cipher.encrypt(WritingStyleProfileCodec.encode(next.enabled, next.profile))
            try {
                val out = file.startWrite()
                try {
                    out.write(encrypted)
                    file.finishWrite(out)
                } catch (error: Exception) {
                    // Discards the partial write so the previous file stays in place before the
                    // error is rethrown.
                    file.failWrite(out)
                    throw error
                }
            } finally {
                encrypted.fill(0)
            }
            // The new state is published only after the write succeeds.
            mutable.value = next.copy(loaded = true, error = null)
        } catch (_: Exception) {
            // On failure the flow keeps its earlier values and only the error text changes.
            mutable.update { it.copy(error = "Style changes aren't saved yet.") }
        }
    }

    companion object {
        @Volatile
        private var instance: AndroidWritingStyleStore? = null

        /**
         * Stores the application context, not the caller's, in the single shared instance.
         */
        fun get(context: Context): AndroidWritingStyleStore = instance ?: synchronized(this) {
            instance ?: AndroidWritingStyleStore(context.applicationContext).also { instance = it }
        }
    }
}
