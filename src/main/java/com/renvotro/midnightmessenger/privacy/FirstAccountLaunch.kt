/*
 * Stores the account launch mode as its enum name in ASCII in one file through AtomicFile, writing
 * the policy's initial mode when neither the file nor its backup exists.
 */
package com.renvotro.midnightmessenger.privacy

import android.util.AtomicFile
import java.io.File
import java.io.IOException

class FirstAccountLaunch(private val file: File) {
    @Throws(IOException::class)
    fun load(firstInstall: Long, lastUpdate: Long): AccountLaunchMode = synchronized(lock) {
        if (!file.exists() && !File(file.path + ".bak").exists()) {
            FirstAccountLaunchPolicy.initial(firstInstall, lastUpdate).also(::write)
        } else runCatching {
            AtomicFile(file).openRead().use { input ->
                // Read at most 32 bytes; anything longer is treated as corrupt.
                val buffer = ByteArray(33)
                var count = 0
                while (count < 33) {
                    val read = input.read(buffer, count, 33 - count)
                    if (read < 0) break
                    // A zero-byte read would make this loop spin forever, so it is treated as
                    // corruption.
                    check(read > 0)
                    count += read
                }
                // Fails when all 33 bytes arrived or more data still follows.
                check(count <= 32 && input.read() == -1)
                buffer.copyOf(count).toString(Charsets.US_ASCII)
                    .let(AccountLaunchMode::valueOf)
            }
        }.getOrDefault(AccountLaunchMode.MESSAGES)
    }

    @Throws(IOException::class)
    fun useMessages() = synchronized(lock) { write(AccountLaunchMode.MESSAGES) }

    private fun write(mode: AccountLaunchMode) {
        file.parentFile?.mkdirs()
        val target = AtomicFile(file)
        val output = target.startWrite()
        try {
            output.write(mode.name.toByteArray(Charsets.US_ASCII))
            target.finishWrite(output)
        } catch (error: Throwable) {
            target.failWrite(output)
            throw error
        }
    }

    /**
     * The lock lives in the companion, so every instance shares it, even instances for different
     * files.
     */
    private companion object {
        private val lock = Any()
    }
}
