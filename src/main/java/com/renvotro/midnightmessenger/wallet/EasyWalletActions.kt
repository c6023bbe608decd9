/*
 * Callbacks for user actions in the easy wallet. parse turns text into a PickedRecipient,
 * addressOk checks an address, and confirm and ask carry BigInteger amounts.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

interface EasyWalletActions {
    fun copy(text: String)
    fun share(text: String)
    fun scan()
    fun parse(text: String): PickedRecipient
    fun addressOk(address: String): Boolean
    fun confirm(to: String, amount: BigInteger, shown: String)
    fun ask(person: EasyPerson, amount: BigInteger)
    fun findUsername()
    fun faucet()
    fun back()
    fun backup()
    fun more()
    fun checkAgain()
}
