package com.renvotro.midnightmessenger.signal

// Rethrows the given throwable as-is, without wrapping it in another exception.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(throwable: Throwable): Nothing = throw (throwable as T)
