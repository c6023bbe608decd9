package com.renvotro.midnightmessenger.signalpilot

/** Result of comparing a scanned fingerprint against our own. */
enum class SafetyNumberMatch { MATCH, MISMATCH, UNREADABLE }
