/*
 * A transaction input with its address, lovelace and asset amounts; toString hides every field.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

data class CardanoInput(
    val txHash: String,
    val index: Int,
    val address: String,
    val lovelace: BigInteger,
    val assets: Map<String, BigInteger>
) { override fun toString(): String = "CardanoInput(redacted)" }
