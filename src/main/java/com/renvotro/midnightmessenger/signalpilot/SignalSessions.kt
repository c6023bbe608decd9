/*
 * Wraps libsignal one-to-one session setup, encryption and decryption, and turns library
 * exceptions into result values. Each public method takes the store's monitor and then calls an
 * Unlocked counterpart, so SessionBuilder and SessionCipher reads and writes on the store from
 * different threads do not interleave. A session starts from a published prekey bundle, encrypt
 * then yields SignalEnvelopes, and decrypt accepts prekey (type 3) or ordinary envelopes. A prekey
 * message's claimed identity is checked before the cipher runs.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.time.Instant

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage

/**
 * 1:1 Signal sessions over [store]. Every operation holds the store's lock.
 *
 * [onSealed], if set, is called with each sealed ordinary (type 2) ciphertext and its plaintext;
 * its failures are ignored.
 */
class SignalSessions(
    private val store: ProtectedSignalStore,
    private val onSealed: ((ByteArray, ByteArray) -> Unit)? = null,
) {

    private val local: SignalProtocolAddress
        get() = store.identity.address

    fun start(bundle: PublishedPreKeyBundle, now: Instant = Instant.now()): StartSessionResult =
        synchronized(store) { startUnlocked(bundle, now) }

    fun encrypt(
        peer: SignalProtocolAddress,
        plaintext: ByteArray,
        now: Instant = Instant.now(),
        pad: Boolean = true,
    ): EncryptResult =
        synchronized(store) {
            // Padding happens before encryptUnlocked's size check, so MAX_PLAINTEXT limits the
            // padded length rather than the caller's plaintext.
            encryptUnlocked(peer, if (pad) MessagePadding.pad(plaintext) else plaintext, now)
        }

    fun decrypt(
        from: SignalProtocolAddress,
        envelope: SignalEnvelope,
        directoryIdentity: IdentityKey? = null,
    ): DecryptResult =
        synchronized(store) { decryptUnlocked(from, envelope, directoryIdentity) }

    private fun startUnlocked(bundle: PublishedPreKeyBundle, now: Instant): StartSessionResult {
        val address = SignalProtocolAddress(bundle.accountId, bundle.deviceId)
        requireNotSelf(address)
        return try {
            SessionBuilder(store, address).process(bundle.toLibsignal(), now)
            StartSessionResult.Started
        } catch (e: UntrustedIdentityException) {
            // If the exception carries no key, the bundle's own identity key is reported as the
            // changed identity.
            StartSessionResult.IdentityChanged(e.untrustedIdentity ?: IdentityKey(bundle.identityKey))
        } catch (e: InvalidKeyException) {
            // A bundle whose keys or signature fail libsignal's checks ends here, and no session
            // is recorded.
            StartSessionResult.InvalidBundle
        }
    }

    private fun encryptUnlocked(peer: SignalProtocolAddress, plaintext: ByteArray, now: Instant): EncryptResult {
        requireNotSelf(peer)
        require(plaintext.size <= MAX_PLAINTEXT) { "message too large" }
        return try {
            val message: CiphertextMessage = SessionCipher(store, peer).encrypt(plaintext, now)
            // Ordinary ratchet message.
            if (message.type == 2) {
                // The callback runs while the store lock is held and receives the padded plaintext
                // when padding was on. runCatching keeps its exceptions from failing the send.
                onSealed?.let { callback -> runCatching { callback(message.serialize(), plaintext) } }
            }
            EncryptResult.Sealed(SignalEnvelope(message.type, message.serialize()))
        } catch (e: NoSessionException) {
            EncryptResult.NoSession
        } catch (e: UntrustedIdentityException) {
            // An untrusted-identity failure that carries no key is reported as NoSession.
            e.untrustedIdentity?.let { EncryptResult.IdentityChanged(it) } ?: EncryptResult.NoSession
        }
    }

    private fun decryptUnlocked(
        from: SignalProtocolAddress,
        envelope: SignalEnvelope,
        directoryIdentity: IdentityKey?,
    ): DecryptResult {
        requireNotSelf(from)
        // Group envelopes (type 7) are refused before any cipher is built.
        if (envelope.isGroup) return DecryptResult.Invalid
        val cipher = SessionCipher(store, from)
        return try {
            val plaintext = if (envelope.type == 3) {
                val message = PreKeySignalMessage(envelope.body)
                // The `return it` leaves decryptUnlocked itself, so a refused claim returns before
                // cipher.decrypt runs.
                checkClaimedIdentity(from, message.identityKey, directoryIdentity)?.let { return it }
                cipher.decrypt(message)
            } else {
                cipher.decrypt(SignalMessage(envelope.body))
            }
            DecryptResult.Opened(plaintext!!)
        } catch (e: DuplicateMessageException) {
            DecryptResult.Duplicate
        } catch (e: UntrustedIdentityException) {
            e.untrustedIdentity?.let { DecryptResult.IdentityChanged(it) } ?: DecryptResult.Invalid
        } catch (e: NoSessionException) {
            DecryptResult.NoSession
        } catch (e: InvalidMessageException) {
            DecryptResult.Invalid
        } catch (e: InvalidKeyIdException) {
            DecryptResult.Invalid
        } catch (e: InvalidKeyException) {
            DecryptResult.Invalid
        } catch (e: InvalidVersionException) {
            DecryptResult.Invalid
        } catch (e: LegacyMessageException) {
            DecryptResult.Invalid
        }
    }

    /**
     * Checks the identity a prekey message claims. Returns the result to stop with, or null when
     * decryption may go on.
     */
    private fun checkClaimedIdentity(
        from: SignalProtocolAddress,
        claimed: IdentityKey,
        directoryIdentity: IdentityKey?,
    ): DecryptResult? {
        // Another device of this account must use this account's own identity key.
        if (from.name == store.identity.accountId) {
            // For the same account, the claimed key must equal this device's public identity key.
            // Directory and pinned keys are not consulted.
            return if (claimed == store.identity.identityKeyPair.publicKey) null else DecryptResult.Invalid
        }
        // A directory key that disagrees with the claim is rejected outright, even if the pinned
        // key matches.
        if (directoryIdentity != null && directoryIdentity != claimed) return DecryptResult.Invalid
        val pinned = store.getIdentity(from)
        // With no pinned key and no directory key, the sender cannot be checked. If a directory
        // key matched the claim, decryption goes on and pins nothing here.
        if (pinned == null && directoryIdentity == null) return DecryptResult.UnverifiedSender
        // Example: pinned key A and claimed key B give IdentityChanged(B). Pinned A and claimed A
        // fall through to null.
        if (pinned != null && pinned != claimed) return DecryptResult.IdentityChanged(claimed)
        return null
    }

    /** The session version with [peer], or null if there is no session. */
    fun sessionVersion(peer: SignalProtocolAddress): Int? =
        synchronized(store) {
            try {
                // Any session with the peer yields its version. With no session, the
                // NoSessionException below is turned into null.
                SessionCipher(store, peer).sessionVersion
            } catch (e: NoSessionException) {
                null
            }
        }

    private fun requireNotSelf(peer: SignalProtocolAddress) {
        // Only this exact device is refused. Other devices of the same account pass, and their
        // prekey messages go through the own-key check.
        require(!(peer.name == store.identity.accountId && peer.deviceId == local.deviceId)) {
            "cannot open a session with this device itself"
        }
    }

    companion object {
        /**
         * Counted in bytes and checked by encryptUnlocked after any padding.
         */
        const val MAX_PLAINTEXT = 65_536
    }
}
