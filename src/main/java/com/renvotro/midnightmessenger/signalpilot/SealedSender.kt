package com.renvotro.midnightmessenger.signalpilot

/** The reason reported when a sealed-sender send is refused. */
const val SEALED_REFUSED = "sealed_refused"
