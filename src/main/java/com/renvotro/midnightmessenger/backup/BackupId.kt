/*
 * Wraps a backup identifier string in its own inline type.
 */
package com.renvotro.midnightmessenger.backup

@JvmInline
value class BackupId(val value: String)
