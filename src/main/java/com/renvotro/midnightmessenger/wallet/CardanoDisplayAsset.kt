/*
 * Pairs a display symbol with the unit string it stands for.
 */
package com.renvotro.midnightmessenger.wallet

data class CardanoDisplayAsset(val symbol: String, val unit: String)
