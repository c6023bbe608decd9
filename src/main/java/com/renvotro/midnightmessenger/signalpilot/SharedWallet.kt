package com.renvotro.midnightmessenger.signalpilot

/** A shared watch-only wallet record: chain, network, address and a timestamp. */
class SharedWallet(val chain: String, val network: String, val address: String, val at: Long)
