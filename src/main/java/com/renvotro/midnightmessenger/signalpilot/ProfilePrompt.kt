package com.renvotro.midnightmessenger.signalpilot

/** One answered prompt: `q` identifies the prompt, `a` is the free-text answer. */
data class ProfilePrompt(val q: String, val a: String)
