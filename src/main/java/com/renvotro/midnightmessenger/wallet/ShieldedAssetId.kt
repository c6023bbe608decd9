/*
 * Distinct type for asset identifier strings, so plain strings can't be passed.
 */
package com.renvotro.midnightmessenger.wallet

@JvmInline
value class ShieldedAssetId(val value: String)
