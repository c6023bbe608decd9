package com.renvotro.midnightmessenger.translate

/** Thrown when translation cannot run. */
class TranslationUnavailable : Exception("translation unavailable")
