/*
 * Signs up, sets a password, loads a TOTP setup and computes the current code from its secret. It
 * checks that `confirmTotp` rejects a wrong code and accepts the right one typed with a space. A
 * password sign-in then returns NeedsSecondStep. `finishTotpStep` refuses the wrong code and
 * accepts the right one typed with a hyphen, which leaves the user signed in.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Job: two-step sign-in — the login-methods screen sets up an authenticator app, and sign-in then asks for its code. */
@RunWith(AppRunner::class)
class FinishTotpStepTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** What the user's authenticator app shows now (RFC 6238, 30 s, six digits). */
    private fun authenticator(secret: String): String {
        // `bits` holds decoded base32 bits; `count` is how many of them are not yet written out.
        var bits = 0L
        var count = 0
        val key = java.io.ByteArrayOutputStream()
        for (c in secret) {
            // Each base32 character adds 5 bits, with its value being its index in the RFC 4648
            // alphabet.
            bits = (bits shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
            count += 5
            // Writes a byte once 8 bits are pending. For example, after two characters `count` is
            // 10, so one byte is written and 2 bits remain.
            if (count >= 8) { key.write((bits shr (count - 8)).toInt() and 0xff); count -= 8 }
        }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        // The counter is the current 30-second step, written as an 8-byte big-endian long.
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // Dynamic truncation: the low 4 bits of the last HMAC byte give an offset from 0 to 15.
        val o = h.last().toInt() and 15
        // Reads 4 bytes at that offset as a big-endian 31-bit number; the top bit is masked off.
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        // Keeps the last six decimal digits and pads them with leading zeros.
        return "%06d".format(n % 1_000_000)
    }

    @Test
    fun authenticatorSetUpThenAskedForAtSignIn() = runBlocking {
        val username = TestAccounts.signUp(context)
        assertNull(SignalMessaging.setPassword(context, "correct horse battery"))
        val totp = mutableStateOf<SignInApi.TotpSetup?>(null)
        val message = mutableStateOf<String?>(null)
        loadTotpSetup(context, totp, message, mutableStateOf(true))
        val secret = totp.value!!.secret
        val code = authenticator(secret)
        // Shifting by 500000 mod 1000000 always gives a different six-digit code. For example,
        // 123456 becomes 623456 and 712345 becomes 212345.
        val wrong = ((code.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')

        val done = mutableStateOf(false)
        val problem = mutableStateOf("")
        confirmTotp(context, mutableStateOf(wrong), done, problem, mutableStateOf(true))
        assertFalse(done.value)
        assertEquals(context.getString(R.string.login_totp_wrong), problem.value)
        // Sends the right code in groups of three, such as "123 456", to show that spacing is
        // accepted.
        confirmTotp(context, mutableStateOf(code.chunked(3).joinToString(" ")), done, problem, mutableStateOf(true))
        assertTrue(done.value)

        // Signing in again now needs the second step.
        val step = SignalMessaging.finishPasswordSignIn(context, username, "correct horse battery")
        assertTrue(step is SignalMessaging.SignInStep.NeedsSecondStep)
        val refused = finishTotpStep(step as SignalMessaging.SignInStep.NeedsSecondStep, wrong, context)
        assertEquals(context.getString(R.string.login_totp_wrong), (refused as SignalMessaging.SignInStep.Failed).message)
        // Recomputed because a new 30-second step may have begun, and sent as "123-456".
        val signedIn = finishTotpStep(step, authenticator(secret).let { it.take(3) + "-" + it.drop(3) }, context)
        assertEquals(username, (signedIn as SignalMessaging.SignInStep.Done).username)
        assertEquals(username, SignalMessaging.myUsername())
    }
}
