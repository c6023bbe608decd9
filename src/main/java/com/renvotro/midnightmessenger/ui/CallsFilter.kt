package com.renvotro.midnightmessenger.ui

/**
 * Which slice of the calls list is showing.
 */
enum class CallsFilter { ALL, MISSED, PRIVATE, PHONE }
