package com.renvotro.midnightmessenger.cherami

/** Ask before using the AI, use it, or skip it. */
enum class CherAmiAiDecision { ASK, USE, SKIP }
