package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.personalai.PersonalAiProfile
import com.renvotro.midnightmessenger.personalai.PersonalAiSuggestion
import com.renvotro.midnightmessenger.personalai.PersonalAiTurn
import com.renvotro.midnightmessenger.personalai.PersonalAssistant

/**
 * Co-write: drafts from the recent [turns], the composer intent and the current [draft].
 */
suspend fun PersonalAssistant.cowriteDraft(
    turns: List<PersonalAiTurn>,
    intent: MutableState<String>,
    draft: String,
    profile: PersonalAiProfile,
): PersonalAiSuggestion = cowrite(turns, intent.value, draft, profile)
