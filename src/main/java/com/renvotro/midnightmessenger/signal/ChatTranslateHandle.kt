/*
 * Holds one chat's translation state as Compose observable properties and turns it into UI
 * decisions by asking AutoTranslate, TranslateUiRules and the given ChatTranslator. The getters
 * translating, action and outgoingTarget are recomputed on every read from global, choice, mine
 * and detectedTheirs, so they follow those states without caching. Every change to incoming
 * translation goes through changeIncoming. It decides up front whether to celebrate, then saves
 * the global setting and this chat's choice on the caller's scope, and shows a celebration string
 * for a moment. The send helpers compare the draft with the translator's current outgoing preview.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AutoTranslate
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAction
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAnswer
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateChoice
import com.renvotro.midnightmessenger.signalpilot.TranslateRules
import com.renvotro.midnightmessenger.signalpilot.TranslationMark
import com.renvotro.midnightmessenger.translate.BubbleTranslation
import com.renvotro.midnightmessenger.translate.ChatTranslateStore
import com.renvotro.midnightmessenger.translate.ChatTranslator
import com.renvotro.midnightmessenger.translate.TranslateUiRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatTranslateHandle(
    val chatId: String,
    val group: Boolean,
    val translator: ChatTranslator,
) {
    /**
     * changeIncoming never assigns choice or global here; it only writes ChatTranslateStore, so
     * these values change only through their internal setters.
     */
    var choice by mutableStateOf(ChatTranslateChoice())
        internal set
    var mine by mutableStateOf("en")
        internal set
    /** Their detected language, if known. */
    var detectedTheirs by mutableStateOf<String?>(null)
        internal set
    var celebration by mutableStateOf<String?>(null)
        internal set

    var sheetOpen by mutableStateOf(false)
    var global by mutableStateOf(false)
        internal set
    var packPromptDismissed by mutableStateOf(false)

    val translating: Boolean get() = AutoTranslate.effective(global, choice.incoming)

    /**
     * packReady and available are forced to false while detectedTheirs is null, so the translator
     * is never asked about a pair without a source language.
     */
    val action: AutoTranslateAction
        get() {
            val theirs = detectedTheirs
            return AutoTranslate.decide(
                global = global,
                chat = choice.incoming,
                asked = choice.asked,
                detected = theirs,
                mine = mine,
                packReady = theirs != null && translator.ready(theirs, mine),
                available = theirs != null &&
                    translator.available && translator.offered(theirs, mine),
            )
        }

    val outgoingTarget: String?
        get() = TranslateUiRules.outgoingTarget(choice, detectedTheirs, mine, translator.available)

    fun bubble(entry: ChatEntry): BubbleTranslation? {
        val autoOn = translating
        // Outgoing entries, and every entry while translation is off, get no source language, so
        // no translation is looked up and pending stays false.
        val theirs = if (autoOn && !entry.outgoing) translator.language(entry) else null
        val translation = if (theirs != null) translator.translation(entry, mine) else null
        return TranslateUiRules.bubble(
            entry = entry,
            on = autoOn,
            mine = mine,
            source = theirs,
            translation = translation,
            pending = theirs != null && translator.isPending(entry, mine),
            flipped = translator.isShowingOriginal(entry),
        )
    }

    fun need(entry: ChatEntry) {
        if (translating) translator.need(entry, mine)
    }

    /** The little sheet's outs: flip something, remember, brag once. */
    fun turnOn(context: Context, scope: CoroutineScope, entries: List<ChatEntry>) =
        changeIncoming(context, scope, entries) { it.withIncoming(true).copy(asked = true) }

    fun toggle(context: Context, scope: CoroutineScope, entries: List<ChatEntry>) =
        changeIncoming(context, scope, entries) { it.toggled(global) }

    fun answer(
        context: Context,
        scope: CoroutineScope,
        entries: List<ChatEntry>,
        answer: AutoTranslateAnswer,
    ) {
        // AutoTranslate.answer runs against the current choice to get the new global value
        // (second). It runs again inside edit (first), which changeIncoming applies both to the
        // in-memory choice and to the stored one.
        changeIncoming(
            context, scope, entries,
            AutoTranslate.answer(choice, global, answer).second,
        ) { AutoTranslate.answer(it, global, answer).first }
    }

    /** Whether sending waits for the outgoing translation. */
    fun holdsSend(draft: String, editing: Boolean): Boolean {
        val target = outgoingTarget
        // Unlike outgoingFor, this also requires the translator to be ready for mine to target, so
        // a missing pack never holds the send.
        val translates = TranslateUiRules.translatesDraft(target, editing, draft) &&
            target != null && translator.ready(mine, target)
        return TranslateUiRules.holdsSend(
            translates, draft, translator.outgoingSource,
            translator.outgoingText, translator.outgoingFailed,
        )
    }

    fun outgoingFor(draft: String, editing: Boolean): Pair<String, TranslationMark>? {
        val target = outgoingTarget
        return TranslateUiRules.outgoing(
            translates = TranslateUiRules.translatesDraft(target, editing, draft),
            draft = draft,
            mine = mine,
            target = target,
            previewSource = translator.outgoingSource,
            previewText = translator.outgoingText,
        )
    }

    private fun changeIncoming(
        context: Context,
        scope: CoroutineScope,
        entries: List<ChatEntry>,
        newGlobal: Boolean = global,
        edit: (ChatTranslateChoice) -> ChatTranslateChoice,
    ) {
        // edit is applied to the in-memory choice only to predict the outcome. It runs again on
        // the stored value inside the launch, so it must give the same result both times.
        val turningOn = AutoTranslate.effective(newGlobal, edit(choice).incoming)
        val languages = TranslateRules.languages(mine, translator.theirLanguages(entries)).size
        // Celebration needs an off-to-on change. If translation is already effective, no change
        // celebrates, whatever celebrates returns.
        val shouldCelebrate = turningOn
            && !translating
            && TranslateRules.celebrates(choice.celebrated, languages)
        scope.launch {
            if (newGlobal != global) {
                ChatTranslateStore.update(context) { it.settingAutoIncoming(newGlobal) }
            }
            ChatTranslateStore.set(context, chatId) { current ->
                val next = edit(current)
                // The celebrated flag is saved in the same store write as the choice change.
                if (shouldCelebrate) next.copy(celebrated = true) else next
            }
            if (shouldCelebrate) {
                // The language count computed before the launch is passed as the format argument
                // of the chosen string.
                celebration = context.getString(
                    if (group) R.string.chat_tr_celebrate_group else R.string.chat_tr_celebrate,
                    languages,
                )
                // The message is visible for 3.2 seconds, then cleared by setting celebration back
                // to null.
                delay(3_200)
                celebration = null
            }
        }
    }
}
