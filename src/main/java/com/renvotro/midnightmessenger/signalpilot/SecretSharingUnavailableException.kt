package com.renvotro.midnightmessenger.signalpilot

/** The audited secret-sharing backend (SSKR) is switched off, so guardian recovery isn't available. */
class SecretSharingUnavailableException :
    IllegalStateException("Guardian recovery isn't available yet: the audited secret-sharing library (SSKR) is switched off until its checks and the independent audit are done (switched off).")
