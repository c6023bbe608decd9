/*
 * Read-only snapshot of the easy wallet screen: a nullable balance, address and QR, two person
 * lists, flags, and an optional picked recipient with its token and messages.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

class EasyWalletState(
    val view: QuickWallet.View,
    val night: BigInteger?,
    val publicAddress: String?,
    val payQr: String?,
    val payPeople: List<EasyPerson>,
    val askPeople: List<EasyPerson>,
    val backedUp: Boolean,
    val runtimeReady: Boolean,
    val picked: PickedRecipient? = null,
    val pickedToken: Int = 0,
    val askMessage: String? = null,
    val hostMessage: String? = null,
)
