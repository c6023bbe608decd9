package com.renvotro.midnightmessenger.personalai

/** One turn of a conversation; [mine] marks the user's own messages. */
data class PersonalAiTurn(val mine: Boolean, val text: String)
