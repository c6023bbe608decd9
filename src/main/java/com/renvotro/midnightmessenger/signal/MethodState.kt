package com.renvotro.midnightmessenger.signal

/**
 * State a method can be in.
 */
enum class MethodState { DONE, VERIFY, COMING, COMING_LATER, UNAVAILABLE }
