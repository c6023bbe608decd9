/*
 * Balance snapshot for one address; toString hides every field so logs never show balances.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

data class CardanoPreprodAddressState(
	val indexed: Boolean,
	val testAda: BigInteger?,
	val assets: Map<String, BigInteger>,
	val outputs: Int,
	val slot: Long,
	val checkedAt: Long
) {
	override fun toString() = "CardanoPreprodAddressState(redacted)"
}
