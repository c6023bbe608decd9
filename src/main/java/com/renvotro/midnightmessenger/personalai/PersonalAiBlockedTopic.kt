package com.renvotro.midnightmessenger.personalai

/** Topics the personal AI is blocked from handling. */
enum class PersonalAiBlockedTopic { MONEY, VERIFICATION, SENSITIVE }
