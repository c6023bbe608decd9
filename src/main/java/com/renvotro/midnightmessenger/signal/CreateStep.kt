package com.renvotro.midnightmessenger.signal

// WHAT THIS IS: which screen of the create sequence is showing.
internal enum class CreateStep { Intro, ShowCode, Confirm, Saving, Done }
