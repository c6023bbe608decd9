package com.renvotro.midnightmessenger.translate

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatTranslateChoice
import com.renvotro.midnightmessenger.signalpilot.TranslationMark

object TranslateUiRules {

    /**
     * Which messages the bubble even considers translating.
     *
     * Only a plain text message. Everything else keeps its own treatment and is
     * never offered for translation:
     *  - stickers
     *  - polls, payments and wallet entries
     *  - view-once messages and sealed letters
     */
    fun translatable(entry: ChatEntry): Boolean {
        if (!entry.isMessage) return false
        // Empty text counts as nothing to translate, the same as null.
        if (entry.text.isNullOrEmpty()) return false
        if (entry.sticker != null) return false
        if (entry.poll != null) return false
        if (entry.payment != null) return false
        if (entry.wallet != null) return false
        if (entry.isViewOnce) return false
        if (entry.isSealedLetter) return false
        return true
    }

    /**
     * The caption and body for one bubble, or null when this message is not a
     * translatable one or there is nothing to show for it.
     *
     * @param on the chat's translate toggle
     * @param mine the reader's own language
     * @param source the language the message reads as (null = unknown)
     * @param translation a translation already produced, when one is on hand
     * @param pending the engine is working on it
     * @param flipped the person has flipped this bubble to the original
     */
    fun bubble(
        entry: ChatEntry,
        on: Boolean,
        mine: String,
        source: String?,
        translation: String?,
        pending: Boolean,
        flipped: Boolean,
    ): BubbleTranslation? {
        if (!translatable(entry)) return null
        // translatable already rejected null text, so this only narrows the type.
        val text = entry.text ?: return null

        // An incoming message in another language: show its translation, or the
        // original while one is still being produced.
        if (on && !entry.outgoing && source != null && source != mine) {
            // The translation is the default body, and flipping swaps in the original words.
            if (translation != null) {
                return BubbleTranslation(
                    if (flipped) text else translation,
                    TranslateLine.TranslatedFrom(source),
                    true,
                    flipped,
                    false,
                )
            }
            // With no translation and no pending work, this falls through to the mark the message
            // carries.
            if (pending) {
                return BubbleTranslation(
                    text,
                    TranslateLine.Translating,
                    false,
                    true,
                    true,
                )
            }
        }

        // Otherwise show a mark the message already carries, if any.
        val mark = entry.translated ?: return null
        // Flipping only takes effect when the mark kept the original; otherwise the current text
        // stays.
        val showingOriginal = flipped && mark.original != null
        return BubbleTranslation(
            if (showingOriginal) mark.original!! else text,
            if (entry.outgoing) {
                // Own messages name the target language, and incoming ones the language the sender
                // wrote in.
                TranslateLine.YouTranslated(mark.to)
            } else {
                TranslateLine.SenderTranslated(mark.from)
            },
            mark.original != null,
            showingOriginal,
            false,
        )
    }

    /**
     * The language an outgoing draft should be translated into, or null when nothing
     * should happen. Pure so the send paths and the composer agree on it.
     */
    fun outgoingTarget(
        choice: ChatTranslateChoice,
        detectedTheirs: String?,
        mine: String,
        engineAvailable: Boolean,
    ): String? {
        if (!choice.outgoing || !engineAvailable) return null
        // A language chosen for the chat wins over the detected one; with neither there is no
        // target.
        val theirs = choice.theirLanguage ?: detectedTheirs ?: return null
        // Both ends use the same language, so there is nothing to translate.
        if (theirs == mine) return null
        return theirs
    }

    /** True when the composer's draft should be translated before sending. */
    fun translatesDraft(target: String?, editing: Boolean, draft: String): Boolean =
        target != null && !editing && draft.isNotBlank()

    /**
     * True when sending must wait: the draft is being translated and the preview
     * either belongs to a different draft or has neither arrived nor failed yet.
     */
    fun holdsSend(translates: Boolean, draft: String, previewSource: String?, previewText: String?, previewFailed: Boolean): Boolean =
        translates && (previewSource != draft || (previewText == null && !previewFailed))

    /**
     * What actually travels on the wire: the translated words, and the mark that
     * records the language pair and the original draft.
     */
    fun outgoing(
        translates: Boolean,
        draft: String,
        mine: String,
        target: String?,
        previewSource: String?,
        previewText: String?,
    ): Pair<String, TranslationMark>? {
        if (!translates || target == null) return null
        // The preview must belong to exactly this draft, so a preview made before the last edit is
        // never sent.
        if (previewSource != draft || previewText.isNullOrBlank()) return null
        // Without a mark, nothing is sent translated.
        val mark = TranslationMark.of(mine, target, draft) ?: return null
        return previewText to mark
    }
}
