/*
 * Possible outcomes of deciding whether text may be learned from.
 */
package com.renvotro.midnightmessenger.ai

enum class LearningDecision { LEARN, DISABLED, TOO_SHORT, TOO_LONG, SENSITIVE }
