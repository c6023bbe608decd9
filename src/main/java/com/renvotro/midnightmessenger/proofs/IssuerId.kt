/*
 * An inline value class gives issuer id strings their own type while usually being stored as a
 * plain String.
 */
package com.renvotro.midnightmessenger.proofs

@JvmInline
value class IssuerId(val value: String)
