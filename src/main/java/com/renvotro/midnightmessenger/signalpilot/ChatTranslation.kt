package com.renvotro.midnightmessenger.signalpilot

/** What actually leaves the device: the original is dropped unless [sendOriginal] is set. */
fun TranslationMark.forWire(sendOriginal: Boolean): TranslationMark =
    if (sendOriginal || original == null) this else TranslationMark.of(from, to)!!
