package com.renvotro.midnightmessenger.signal

/**
 * the user-facing description of a call-ending transition, as a string resource + its format
 * args. [text] carries optional raw text that is not a translation.
 */
data class CallNote(val res: Int, val args: List<Any> = emptyList(), val text: String? = null)
