/*
 * Read and write contract for persisting app protection settings.
 */
package com.renvotro.midnightmessenger.privacy

interface AppProtectionStorage {
    fun read(): AppProtectionSettings
    fun write(value: AppProtectionSettings)
}
