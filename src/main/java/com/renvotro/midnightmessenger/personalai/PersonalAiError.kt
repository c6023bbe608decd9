package com.renvotro.midnightmessenger.personalai

/** Reasons the personal AI produced no answer. */
sealed class PersonalAiError : Exception() {
    /**
     * Each reason is its own class, so callers tell them apart by type.
     */
    class NoModel : PersonalAiError()
    class LowMemory : PersonalAiError()
    class EmptyInput : PersonalAiError()
    class NoAnswer : PersonalAiError()
}
