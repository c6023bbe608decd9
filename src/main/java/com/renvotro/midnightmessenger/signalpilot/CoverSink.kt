package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import java.time.Instant
import java.util.Optional
import java.util.UUID
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/**
 * An in-memory libsignal counterparty: a throwaway "other device" holding a
 * real, ratcheted Signal session with a throwaway local sender store.
 * Everything here is in-memory and never persists.
 *
 *  - [envelope] encrypts a plaintext as an ordinary Signal envelope.
 *  - [sealedEnvelope] wraps such a message in sealed sender.
 */
class CoverSink {
    private val sender = InMemorySignalProtocolStore(IdentityKeyPair.generate(), registrationId())

    private val sinkIdentity = IdentityKeyPair.generate()
    private val sink = InMemorySignalProtocolStore(sinkIdentity, registrationId())

    private val senderAddress = SignalProtocolAddress("cover-sender", 1)
    private val sinkAddress = SignalProtocolAddress("cover-sink", 1)

    init {
        val now = Instant.now()
        val signedPreKey = PreKeyGenerator.signedPreKey(sinkIdentity, 1, now)
        val kyberPreKey = PreKeyGenerator.kyberPreKey(sinkIdentity, 1, now)
        sink.storeSignedPreKey(1, signedPreKey)
        sink.storeKyberPreKey(1, kyberPreKey)

        // The bundle offers only the signed and Kyber prekeys, with id -1 and a null key meaning
        // there is no one-time prekey.
        val bundle = PreKeyBundle(
            sink.localRegistrationId,
            1,
            -1, // no one-time prekey
            null,
            1,
            signedPreKey.keyPair.publicKey,
            signedPreKey.signature,
            sinkIdentity.publicKey,
            1,
            kyberPreKey.keyPair.publicKey,
            kyberPreKey.signature,
        )
        SessionBuilder(sender, sinkAddress).process(bundle, now)

        // One round trip each way so the session is fully established.
        val prekeyMessage = SessionCipher(sender, sinkAddress).encrypt("{}".toByteArray(), now)
        // The sink's session exists only after it decrypts this PreKeySignalMessage.
        SessionCipher(sink, senderAddress).decrypt(PreKeySignalMessage(prekeyMessage.serialize()))
        val ack = SessionCipher(sink, senderAddress).encrypt("{}".toByteArray(), now)
        // Once the sender has decrypted the ack, its later messages are plain SignalMessages
        // rather than PreKey messages.
        SessionCipher(sender, sinkAddress).decrypt(SignalMessage(ack.serialize()))
    }

    /**
     * Each encrypt advances the ratchet in the shared in-memory stores, so calls are serialized.
     */
    @Synchronized
    fun envelope(plaintext: ByteArray): SignalEnvelope {
        val ciphertext = SessionCipher(sender, sinkAddress).encrypt(plaintext, Instant.now())
        return SignalEnvelope(ciphertext.type, ciphertext.serialize())
    }

    /**
     * An inner whisper message wrapped in sealed sender under [certificate].
     */
    @Synchronized
    fun sealedEnvelope(plaintext: ByteArray, certificate: SenderCertificate): ByteArray {
        val inner = SessionCipher(sender, sinkAddress)
            .encrypt(plaintext, Instant.now())
        // This parse relies on the handshake in init. Before that, encrypt would produce a PreKey
        // message, which isn't a SignalMessage.
        val message = SignalMessage(inner.serialize())
        // Default content hint.
        val content = UnidentifiedSenderMessageContent(message, certificate, 0, Optional.empty())
        // A fresh random UUID on every call, with device id 1.
        return SealedSessionCipher(sender, UUID.randomUUID(), null, 1).encrypt(sinkAddress, content)
    }

    /**
     * The result is always in 1..16380.
     */
    private fun registrationId(): Int = SecureRandom().nextInt(16380) + 1
}
