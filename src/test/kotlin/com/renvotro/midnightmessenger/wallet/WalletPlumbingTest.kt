/*
 * Tests two wallet gates directly, with no screen involved: the PIN path of
 * AndroidWalletUnlockGate and DeveloperBridgeSecurity.evaluate. The PIN gate gets a fixed verifier
 * that accepts only 482915 and prompts that always unlock. Only the gate's own counting, lockout
 * and wiping of the PIN array are under test.
 */
package com.renvotro.midnightmessenger.wallet

import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

/** Wallet pieces with no screen yet: the developer bridge's gate and the PIN unlock gate. */
@RunWith(AppRunner::class)
class WalletPlumbingTest {
    /** A PIN gate whose right PIN is 482915. */
    private fun pinGate() = AndroidWalletUnlockGate(
        BiometricManager.from(ApplicationProvider.getApplicationContext()),
        pinVerifier = { String(it) == "482915" },
        biometricPrompt = { UnlockResult.Unlocked },
        sensitiveActionPrompt = { UnlockResult.Unlocked },
    )

    @Test
    fun pinGateLocksOutAfterFiveWrongPinsAndWipesEachPin() = runBlocking {
        val gate = pinGate()
        // A two-digit PIN fails. The five Incorrect PIN results that follow only hold if this
        // short entry did not count toward the lockout.
        assertTrue(gate.unlockWithPin("12".toCharArray()) is UnlockResult.Failed)
        repeat(5) { assertEquals(UnlockResult.Failed("Incorrect PIN"), gate.unlockWithPin("000001".toCharArray())) }
        val pin = "482915".toCharArray()
        // Once five wrong PINs are in, even the right PIN is refused with a 30-second wait, and
        // the array passed in is still zeroed.
        assertEquals(UnlockResult.RetryAfter(30), gate.unlockWithPin(pin))
        assertTrue(pin.all { it == '\u0000' })
    }

    @Test
    fun pinGateTakesTheRightPinOnceTheThirtySecondsHavePassed() = runBlocking {
        val gate = pinGate()
        repeat(5) { gate.unlockWithPin("000001".toCharArray()) }
        assertEquals(UnlockResult.RetryAfter(30), gate.unlockWithPin("482915".toCharArray()))
        // Idling Robolectric's main looper for 30 s moves the clock the lockout is measured
        // against, so the same gate then accepts the right PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(UnlockResult.Unlocked, gate.unlockWithPin("482915".toCharArray()))
    }

    @Test
    fun developerBridgeOnlyReachesALoopbackPortInADebugBuildOffMainnet() {
        fun decide(debug: Boolean, network: WalletNetwork, url: String, token: Int = 32) = DeveloperBridgeSecurity.evaluate(
            DeveloperBridgeConfiguration(URI(url), network, CharArray(token) { 'a' }, debug),
        )
        assertEquals(DeveloperBridgeDecision.Allowed, decide(true, WalletNetwork.PREVIEW, "http://127.0.0.1:9944"))
        assertTrue(decide(false, WalletNetwork.PREVIEW, "http://127.0.0.1:9944") is DeveloperBridgeDecision.Blocked)
        assertTrue(decide(true, WalletNetwork.MAINNET, "http://127.0.0.1:9944") is DeveloperBridgeDecision.Blocked)
        assertTrue(decide(true, WalletNetwork.PREVIEW, "http://10.0.0.2:9944") is DeveloperBridgeDecision.Blocked)
        // localhost without a port is blocked. The next line adds port 9944 but gives only 31
        // token characters, and it is blocked too.
        assertTrue(decide(true, WalletNetwork.PREVIEW, "http://localhost") is DeveloperBridgeDecision.Blocked)
        assertTrue(decide(true, WalletNetwork.PREVIEW, "http://localhost:9944", 31) is DeveloperBridgeDecision.Blocked)
    }
}
