package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.personalai.AssistTone
import com.renvotro.midnightmessenger.personalai.PersonalAiProfile
import com.renvotro.midnightmessenger.personalai.PersonalAiSuggestion
import com.renvotro.midnightmessenger.personalai.PersonalAssistant

/**
 * Asks the Personal AI to rework [draft] in the given [tone] for the given [profile].
 */
internal suspend fun PersonalAssistant.assistDraft(draft: String, tone: AssistTone, profile: PersonalAiProfile): PersonalAiSuggestion =
    assist(draft, tone, profile)
