package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signalpilot.SafetyNumberMatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Safety numbers: one phone shows its QR, the other scans it; the same people match, anyone else doesn't. */
@RunWith(AppRunner::class)
class SafetyQrTest {
    /** What the camera sees of [qr]: one grey byte per pixel, dark modules black. */
    private fun scan(payload: ByteArray): ByteArray? {
        val m = SafetyQr.encode(payload, 400)
        val frame = ByteArray(400 * 400) { if (m.get(it % 400, it / 400)) 0 else 255.toByte() }
        return SafetyQr.decode(frame, 400, 400)
    }

    @Test
    fun scannedSafetyNumberMatchesOnlyTheSamePair() = runBlocking {
        signUp()
        val peer = Peer()
        val stranger = Peer("stranger")
        SignalMessaging.findContact(ctx, peer.username)
        val me = SignalMessaging.myUsername()!!
        peer.account.findContact(me)
        stranger.account.findContact(me)
        val mine = SignalMessaging.safetyNumber(ctx, peer.id)!!
        val scanned = scan(mine.scannable)!!
        assertEquals(SafetyNumberMatch.MATCH, peer.account.safetyNumber(SignalMessaging.myAccountId()!!).compareScanned(scanned))
        assertEquals(SafetyNumberMatch.MISMATCH, stranger.account.safetyNumber(SignalMessaging.myAccountId()!!).compareScanned(scanned))
    }
}
