/*
 * Immutable sync-progress snapshot holding applied and highest counters plus a completion flag.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger

data class WalletSyncReader(val applied: BigInteger, val highest: BigInteger, val complete: Boolean)
