package com.renvotro.midnightmessenger.signal

/** A failed owner call with an optional error code. */
class OwnerCallException(message: String, val code: String?) : IllegalStateException(message)
