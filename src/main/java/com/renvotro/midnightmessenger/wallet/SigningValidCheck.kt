/*
 * Runs the current signing check with the cipher and elapsedRealtime, which wall-clock changes do
 * not affect.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.SystemClock

import javax.crypto.Cipher

internal class SigningValidCheck(
    private val current: CardanoSigningCheck,
    private val cipher: Cipher
) {
    suspend operator fun invoke() = current.check(cipher, SystemClock.elapsedRealtime())
}
