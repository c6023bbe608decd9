package com.renvotro.midnightmessenger.signalpilot

/** One request we sent: peer, chain, network and timestamp only. */
class WalletAskSent(val peer: String, val chain: String, val network: String, val at: Long)
