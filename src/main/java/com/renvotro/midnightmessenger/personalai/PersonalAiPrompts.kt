package com.renvotro.midnightmessenger.personalai

object PersonalAiPrompts {

    /** Longest text put in a prompt. */
    const val MAX_TEXT = 4000

    /** Latest turns included from a conversation. */
    const val MAX_TURNS = 10

    /** How much of any single message fits in a prompt. */
    const val MAX_TURN_LENGTH = 500

    // --------------------------------------------------------------- tasks

    /** Rewrite the draft in the owner's own chosen tone. */
    fun assist(
        draft: String,
        tone: AssistTone,
        profile: PersonalAiProfile
    ): PersonalAiRequest {
        val instructions = base(profile) + "\n" +
            "You edit a message they are about to send. " +
            "${tone.instruction} Keep the meaning and the facts. " +
            "Do not add new information."
        return PersonalAiRequest(
            instructions = if (tone == AssistTone.MY_STYLE) {
                instructions + "\n" + profile.styleDescription()
            } else {
                instructions
            },
            prompt = clip(draft, MAX_TEXT),
            maxTokens = 300,
            temperature = 0.3f
        )
    }

    /** Draft the owner's next message, from what they want to say and what they've typed. */
    fun cowrite(
        turns: List<PersonalAiTurn>,
        intent: String,
        draft: String,
        profile: PersonalAiProfile
    ): PersonalAiRequest {
        val instructions = base(profile) + "\n" +
            "Draft their next message in this conversation. " +
            "They will review and edit it before sending.\n" +
            profile.styleDescription()
        val prompt = buildString {
            append(conversation(turns))
            // The intent is capped at 300 characters. A blank intent adds no line at all.
            clip(intent, 300).takeIf { it.isNotEmpty() }?.let {
                append("\nWhat I want to say: ").append(it)
            }
            clip(draft, MAX_TURN_LENGTH).takeIf { it.isNotEmpty() }?.let {
                append("\nWhat I've started typing: ").append(it)
            }
            append("\nWrite my next message.")
        }
        // Drafting samples at 0.7, while edits in assist use 0.3 to stay close to the draft.
        return PersonalAiRequest(instructions, prompt, maxTokens = 220, temperature = 0.7f)
    }

    // --------------------------------------------------------------- input

    /** The conversation as plain lines any backend can follow. */
    fun conversation(turns: List<PersonalAiTurn>): String =
        buildList {
            add("Conversation (oldest first):")
            // The last turns are taken before empty ones are dropped. Blank turns among the last
            // ten shrink the output and are not replaced by older turns.
            for (t in turns.takeLast(MAX_TURNS)) {
                val text = clip(t.text, MAX_TURN_LENGTH)
                if (text.isEmpty()) continue
                // The guard checks the clipped text, which is exactly what would reach the prompt.
                val safe = if (PersonalAiTopicGuard.isSensitive(text)) {
                    "[private details hidden]"
                } else {
                    text
                }
                // Newlines are flattened so a message can't start its own "Me:" or "Them:" line.
                add((if (t.mine) "Me: " else "Them: ") + safe.replace('\n', ' '))
            }
        }.joinToString("\n")

    // ----------------------------------------------------------- backends

    /**
     * The request as a ChatML first turn. Role tags are rewritten so
     * conversation text can never close or reopen a turn.
     */
    fun chatML(request: PersonalAiRequest): String {
        // Both parts pass through plain(), so "<|im_end|>" inside them becomes "< |im_end| >".
        val system = plain(request.instructions)
        val user = plain(request.prompt)
        return "<|im_start|>system\n$system<|im_end|>\n" +
            "<|im_start|>user\n$user<|im_end|>\n" +
            "<|im_start|>assistant\n"
    }

    // ------------------------------------------------------------- hygiene

    /** Shared instruction preamble. */
    private fun base(profile: PersonalAiProfile): String {
        val name = profile.answers.bounded().name
        // An empty name becomes "the person", so the sentence still reads correctly.
        val who = name.ifEmpty { "the person" }
        return "You are a private writing assistant running only on " +
            "$who's own phone. Write as $who, in first person, in the " +
            "same language as the conversation. Return only the message " +
            "text: no quotes, no labels, no explanations."
    }

    /**
     * User-typed and conversation text can contain anything. Neutralize
     * the role markers used by the common chat templates so they can
     * neither close an instruction turn nor start their own.
     */
    fun plain(text: String): String =
        text.replace("<|", "< |").replace("|>", "| >")

    /**
     * Trimming comes before the cut. clip("  hello ", 3) is "hel", and whitespace-only text
     * becomes "".
     */
    fun clip(text: String, max: Int): String = text.trim().take(max)
}
