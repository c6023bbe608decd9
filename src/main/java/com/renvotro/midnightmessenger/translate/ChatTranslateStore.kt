package com.renvotro.midnightmessenger.translate

import android.content.Context
import android.os.LocaleList
import android.util.AtomicFile
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.i18n.AppLanguage
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateBook
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateChoice
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The per-chat translation choices and the translation settings.
 *
 * One encrypted blob in noBackupFilesDir, under a cipher alias of its own.
 * A blob that cannot be read is left alone rather than overwritten.
 */
object ChatTranslateStore {
    const val FILE      = "chat-translate-v1.bin"
    private const val PREFS = "chat_translate_v1"

    private val mutex = Mutex()
    @Volatile internal var loaded = false
    @Volatile internal var unreadable = false

    private val cipher by lazy { AndroidInboxCipher("midnight_select_chat_translate_v1") }
    private val mutableBook = MutableStateFlow(ChatTranslateBook())
    val book: StateFlow<ChatTranslateBook> = mutableBook

    private fun file(context: Context) =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    suspend fun load(context: Context) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Runs once per process; forget() also sets loaded, so a later load will not bring
            // back the choices on disk.
            if (loaded) return@withLock
            val f = file(context)
            if (f.baseFile.exists()) {
                val decoded = runCatching {
                    val bytes = f.readFully()
                    // 524288 bytes is 512 KiB; a larger file counts as unreadable.
                    require(bytes.size <= 524288)
                    ChatTranslateBook.decode(cipher.decrypt(bytes).toByteArray(Charsets.UTF_8))
                }.getOrNull()
                // A failed decrypt or decode keeps the defaults in memory and blocks every later
                // update, so the blob on disk is never replaced.
                if (decoded != null) mutableBook.value = decoded else unreadable = true
            }
            // Set even when unreadable, so a bad blob is not read again on each call.
            loaded = true
        }
    }

    val PREFS_NAME = "chat_translate_v1"

    /**
     * The in-app language as it stood when [noteAppLanguage] last ran in this
     * process, used as the myLanguage fallback where no Context is at hand.
     */
    @Volatile private var appLanguage: String? = null

    /** Call where the app's language is read, before anything needs [myLanguage]. */
    fun noteAppLanguage(context: Context) {
        appLanguage = TranslateLanguages.normalize(
            AppLanguage.chosenTag(context))
    }

    /**
     * Your language: the explicit choice, the in-app language when known, and
     * the device's language only as a last resort.
     */
    fun myLanguage(book: ChatTranslateBook = mutableBook.value): String =
        book.myLanguage ?: appLanguage ?: deviceLanguage()

    /** The device's default translation language, picked from its locale list. */
    fun deviceLanguage(): String {
        val list = LocaleList.getDefault()
        val tags = List(list.size()) { list[it].toLanguageTag() }
        return TranslateLanguages.deviceDefault(tags)
    }

    /**
     * Read the blob, change it, write it back — serialised on the store's
     * mutex, so concurrent edits cannot be lost. False when nothing was written.
     */
    suspend fun update(context: Context, change: (ChatTranslateBook) -> ChatTranslateBook?): Boolean =
        withContext(Dispatchers.IO) {
            // Called outside withLock because load takes the same mutex, and Mutex is not
            // reentrant.
            load(context)
            mutex.withLock {
                if (unreadable) return@withLock false
                val next = change(mutableBook.value) ?: return@withLock false
                val written = runCatching {
                    val enc = cipher.encrypt(String(next.encode(), Charsets.UTF_8))
                    val f = file(context)
                    val out = f.startWrite()
                    // failWrite drops the partial write and keeps the previous file whole.
                    try { out.write(enc); f.finishWrite(out) }
                    catch (e: Exception) { f.failWrite(out); throw e }
                }.isSuccess
                // Memory changes only after the write lands, so book never shows a choice that was
                // not saved.
                if (written) mutableBook.value = next
                written
            }
        }

    suspend fun set(context: Context, chatId: String, edit: (ChatTranslateChoice) -> ChatTranslateChoice) =
        update(context) { it.setting(edit(it.choice(chatId)), chatId) }

    /** Whether downloads may use mobile data — off by default. */
    fun allowsMobileData(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("mobile_data", false)

    fun setAllowsMobileData(context: Context, allowed: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("mobile_data", allowed).apply()
    }

    /** Reset the in-memory choices to the defaults and treat the store as loaded. */
    fun forget() {
        mutableBook.value = ChatTranslateBook()
        // The file on disk is left as it is until the next update overwrites it.
        unreadable = false ; loaded = true
    }
}
