package com.renvotro.midnightmessenger.wallet

/** The primary actions of the Cardano wallet screen: open it, scan its account, lock it. */
interface CardanoWalletPrimaryActions {
    fun unlock()

    fun scanAccount()

    fun lock(message: String?)
}
