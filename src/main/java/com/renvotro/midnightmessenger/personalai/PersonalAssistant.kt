package com.renvotro.midnightmessenger.personalai

import com.renvotro.midnightmessenger.ai.PrivateDrafter

/**
 * Local writing helpers: they produce suggested text and send nothing. When no [model] is
 * available, [assist] falls back to the rules-only [PrivateDrafter] for tones that have a rules
 * style, and co-writing ([cowrite]) reports [PersonalAiError.NoModel].
 * Stateless: results are never persisted here.
 */
class PersonalAssistant(private val model: LocalModel?) {

    /** Clean up / retone your own [draft]. Empty input is [PersonalAiError.EmptyInput]; output
     *  is bounded or cleaned; blank or unusable output is [PersonalAiError.NoAnswer]. */
    suspend fun assist(draft: String, tone: AssistTone, profile: PersonalAiProfile): PersonalAiSuggestion {
        // Trimmed first, so a whitespace-only draft is EmptyInput and both paths work on the
        // trimmed text.
        val source = draft.trim()
        if (source.isEmpty()) throw PersonalAiError.EmptyInput()
        // Without a model, a tone with no rulesStyle throws NoModel. Rules output is cut to 4000
        // chars, and a blank result is NoAnswer.
        val m = model ?: return PersonalAiSuggestion(
            text = PrivateDrafter.rewrite(source, tone.rulesStyle ?: throw PersonalAiError.NoModel())
                .take(4000).ifBlank { throw PersonalAiError.NoAnswer() },
            byModel = false,
        )
        // A null result from clean means unusable output and becomes NoAnswer.
        val raw = m.generate(PersonalAiPrompts.assist(source, tone, profile))
        return PersonalAiSuggestion(
            text = raw?.let { PersonalAiOutput.clean(it) } ?: throw PersonalAiError.NoAnswer(),
            byModel = true,
        )
    }

    /** Help reply to a conversation from its [turns], the user's [intent] and [draft].
     *  Requires a model; input with nothing to work from is [PersonalAiError.EmptyInput]. */
    suspend fun cowrite(
        turns: List<PersonalAiTurn>,
        intent: String,
        draft: String,
        profile: PersonalAiProfile,
    ): PersonalAiSuggestion {
        // Checked before input, so a missing model is reported even when there is nothing to work
        // from.
        val m = model ?: throw PersonalAiError.NoModel()
        // Any one of turns, intent or draft is enough. A whitespace-only intent or draft counts as
        // empty.
        if (turns.isEmpty() && intent.isBlank() && draft.isBlank()) throw PersonalAiError.EmptyInput()
        val raw = m.generate(PersonalAiPrompts.cowrite(turns, intent, draft, profile))
        return PersonalAiSuggestion(
            text = raw?.let { PersonalAiOutput.clean(it) } ?: throw PersonalAiError.NoAnswer(),
            byModel = true,
        )
    }
}
