package com.renvotro.midnightmessenger.signal

/** A bubble over a globe [cell], naming its [cluster], shown until [until]. */
internal class GlobeBubble(val cell: String, val cluster: String, val until: Float)
