/*
 * Calls sendPaymentRequestAndReport twice in the same chat, before and after saving a test-wallet
 * address. The result is read from the onClose callback and the error holder.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import java.math.BigInteger
import androidx.compose.runtime.mutableStateOf
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Payment requests: sent from the chat with this phone's test-wallet address; without a wallet the sheet says so. */
@RunWith(AppRunner::class)
class PaymentRequestActionTest {
    @Test
    fun requestCarriesTheWalletAddressOrExplainsItsAbsence() = runBlocking {
        val me = signUp()
        val peer = Peer()
        // The peer's message, followed by a sync, gives this phone a chat with the peer before any
        // request is made.
        peer.say(me, "I owe you")
        SignalMessaging.sync(ctx)
        val error = mutableStateOf<String?>(null)
        var closed = false
        // With no wallet saved, onClose is not called and error is set.
        sendPaymentRequestAndReport(ctx, peer.id, BigInteger.TEN, { closed = true }, error, mutableStateOf(true))
        assertFalse(closed)
        assertNotNull(error.value)
        // A test address made of a fixed prefix and 58 "q" characters, saved below as the
        // unshielded entry in the wallet store's JSON.
        val address = "mn_addr_preprod1" + "q".repeat(58)
        MidnightTestWalletStore(ctx).saveAddresses("{\"unshielded\":\"$address\"}")
        sendPaymentRequestAndReport(ctx, peer.id, BigInteger.TEN, { closed = true }, error, mutableStateOf(true))
        // Passing error.value as the assert message shows why the sheet stayed open, if it did.
        assertTrue(error.value, closed)
        // Polls the peer's inbox until a payment carrying exactly the saved address arrives.
        assertTrue(eventually { peer.inbox().any { it.payment?.address == address } })
    }
}
