package com.renvotro.midnightmessenger.signalpilot

/** A labelled link on a profile. */
data class ProfileLink(val label: String, val url: String)
