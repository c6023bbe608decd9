package com.renvotro.midnightmessenger.signal

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.CameraStandIn
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.PreKeyGenerator
import com.renvotro.midnightmessenger.signalpilot.SignalEnvelope
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/** You → Account → Linked devices: a new device (another client, played here) is linked from its QR code. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [CameraStandIn::class], instrumentedPackages = ["androidx.camera.core"])
class LinkDeviceTest {
    /** The v2 rule, as LinkedDevicesDialogTest has it: the dialog's fetch resumes on the main thread, as on a
     *  phone (with the older rule the list was fetched and set, and the dialog at times kept showing "Loading"). */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private fun text() = app.screenText().joinToString(" | ")

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Base64 in either alphabet, padded or not, as the relay and the app send it. */
    private fun unb64(text: String) = Base64.getUrlDecoder().decode(text.replace('+', '-').replace('/', '_').trimEnd('='))

    private fun key(id: Int, public: ByteArray, signature: ByteArray? = null) =
        JSONObject().put("id", id).put("publicKey", b64(public)).putOpt("signature", signature?.let(::b64))

    @Test
    fun newDeviceLinkedFromItsCodeIsListed() {
        NewUser.start(app)
        runBlocking { SignalHarness.signUp("link") }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The new device: its keys, published under the provisioning id its screen shows as a QR code.
        val identity = IdentityKeyPair.generate()
        val signed = PreKeyGenerator.signedPreKey(identity, 1, Instant.now())
        val kyber = PreKeyGenerator.kyberPreKey(identity, 1, Instant.now())
        val oneTime = PreKeyGenerator.oneTimePreKeys(1, 1).single()
        val store = InMemorySignalProtocolStore(identity, 77).apply {
            storeSignedPreKey(1, signed); storeKyberPreKey(1, kyber); storePreKey(1, oneTime)
        }
        val keys = JSONObject().put("registrationId", 77)
            .put("signedPreKey", key(1, signed.keyPair.publicKey.serialize(), signed.signature))
            .put("kyberPreKey", key(1, kyber.keyPair.publicKey.serialize(), kyber.signature))
        val id = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))
        val published = JSONObject(keys.toString()).put("identityKey", b64(identity.publicKey.serialize()))
            .put("oneTimePreKeys", JSONArray().put(key(1, oneTime.keyPair.publicKey.serialize())))
        assertEquals(200, OtherClients.relay("PUT", "/v1/provisioning/$id", published).first)
        // This phone: scan, seal, send.
        listOf("You", "Account", "Manage").forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
        // The button comes once the account's devices are listed.
        assertTrue(text(), app.waitForText("Link a new device"))
        listOf("Link a new device", "Continue").forEach { assertTrue("nothing shows $it: ${text()}", app.tap(it)) }
        assertTrue(text(), CameraStandIn.show(id))
        assertTrue(text(), app.waitForText("Done"))
        val shownCode = app.screenText().first { it.matches(Regex("^[0-9]{3} [0-9]{3}$")) }.replace(" ", "")
        // The new device opens what was sealed for it, shows the same code, and redeems the link token.
        val (_, sealed) = OtherClients.relay("GET", "/v1/provisioning/$id/message", JSONObject())
        val envelope = SignalEnvelope.decode(unb64(sealed!!.getString("envelope")))
        val message = JSONObject(String(SessionCipher(store, SignalProtocolAddress("linking", 1)).decrypt(PreKeySignalMessage(envelope.body))))
        assertEquals(SignalMessaging.myAccountId(), message.getString("accountId"))
        val theirs = IdentityKeyPair(unb64(message.getString("identityKeyPair")))
        val digest = MessageDigest.getInstance("SHA-256").digest(theirs.publicKey.serialize() + identity.publicKey.serialize())
        assertEquals(BigInteger(1, digest.copyOf(8)).mod(BigInteger.valueOf(1_000_000)).toString().padStart(6, '0'), shownCode)
        val (status, linked) = OtherClients.relay("POST", "/v1/devices/link", keys.put("linkToken", message.getString("linkToken")))
        assertEquals(200, status)
        assertEquals(2, linked!!.getInt("deviceId"))
        assertTrue(app.tap("Done"))
        assertTrue(text(), app.waitForText("Device 2"))
    }
}
