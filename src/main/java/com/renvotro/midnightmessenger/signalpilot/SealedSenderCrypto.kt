package com.renvotro.midnightmessenger.signalpilot

import java.util.Optional
import java.util.UUID
import org.signal.libsignal.metadata.InvalidMetadataMessageException
import org.signal.libsignal.metadata.InvalidMetadataVersionException
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException
import org.signal.libsignal.metadata.ProtocolException
import org.signal.libsignal.metadata.ProtocolNoSessionException
import org.signal.libsignal.metadata.ProtocolUntrustedIdentityException
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.SelfSendException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Sealed sender: the sender's account is carried inside the encrypted envelope, not
 * beside it. The recipient learns who sent a message only once it decrypts it, and
 * only under a sender certificate the validator accepted.
 */
class SealedSenderCrypto(private val store: ProtectedSignalStore) {

    /** Seal [peer]'s one-to-one [envelope] so the sender's identity never reaches the wire. */
    fun seal(peer: SignalProtocolAddress, envelope: SignalEnvelope, certificate: SenderCertificate): ByteArray {
        // The cipher persists as it encrypts, so it runs under the store's lock.
        return synchronized(store) {
            // Only whisper and prekey messages are one-to-one; anything else is refused before
            // encryption.
            val message = when (envelope.type) {
                CiphertextMessage.WHISPER_TYPE -> SignalMessage(envelope.body)
                CiphertextMessage.PREKEY_TYPE -> PreKeySignalMessage(envelope.body)
                else -> throw IllegalArgumentException("only one-to-one messages are sealed")
            }
            val content = UnidentifiedSenderMessageContent(
                /* msg          = */ message,
                /* senderCert   = */ certificate,
                /* contentHint  = */ 0,
                /* groupId      = */ Optional.empty(),
            )
            // Encrypts over the plain store; the gating view is used only when opening.
            cipher(store).encrypt(peer, content)
        }
    }

    /**
     * Seal a sender-key group message for [peer]. The sealed content names [groupId],
     * which must not be empty.
     */
    fun sealGroup(peer: SignalProtocolAddress, ciphertext: ByteArray, groupId: ByteArray, certificate: SenderCertificate): ByteArray =
        // The cipher persists as it encrypts, so it runs under the store's lock.
        synchronized(store) {
            // An empty group id would open on the far side as a group message naming no group,
            // which open rejects as Invalid.
            require(groupId.isNotEmpty()) { "a sealed group post names its group".toString() }
            val content = UnidentifiedSenderMessageContent(
                /* msg          = */ SenderKeyMessage(ciphertext),
                /* senderCert   = */ certificate,
                /* contentHint  = */ 0,
                /* groupId      = */ Optional.of(groupId),
            )
            cipher(store).encrypt(peer, content)
        }

    /**
     * [sealGroup] without the check that [groupId] is not empty, for tests.
     */
    internal fun sealGroupForTests(peer: SignalProtocolAddress, ciphertext: ByteArray, groupId: ByteArray, certificate: SenderCertificate): ByteArray =
        synchronized(store) {
            val content = UnidentifiedSenderMessageContent(
                /* msg          = */ SenderKeyMessage(ciphertext),
                /* senderCert   = */ certificate,
                /* contentHint  = */ 0,
                /* groupId      = */ Optional.of(groupId),
            )
            cipher(store).encrypt(peer, content)
        }

    /**
     * Open a sealed envelope. [directoryIdentity] maps a sender's **account** to the identity
     * its directory has published; it is consulted only for a sender whose identity the store
     * does not hold.
     *
     *  - Key matches → the envelope is opened with that identity approved.
     *  - Key mismatches → [DecryptResult.Invalid].
     *  - No directory record → [DecryptResult.UnverifiedSender].
     */
    fun open(sealed: ByteArray, trustRoots: List<ECPublicKey>, now: Long, revoked: Map<String, SealedSenderRevocations.Held> = emptyMap(), directoryIdentity: (senderAccountId: String) -> IdentityKey?): SealedOpen {
        val validator = CapturingValidator(trustRoots, revoked)
        val first = attempt(sealed, validator, now, approved = emptyMap())
        // A first attempt that did not stop on an unknown sender is final, whether opened or
        // failed.
        val unknown = first.unknownSender ?: return first.open

        // Ask the directory for the unknown sender's identity, then decrypt again with
        // that one key approved.
        val published = directoryIdentity(unknown.name) ?: return SealedOpen(unknown, DecryptResult.UnverifiedSender)
        // Only the one unknown account is approved, with exactly the published key.
        val second = attempt(sealed, validator, now, mapOf(unknown.name to published))
        // A second unknown sender means the approval did not cover who sealed it; there is no
        // third attempt.
        return if (second.unknownSender != null) SealedOpen(unknown, DecryptResult.Invalid) else second.open
    }

    private class Attempt(val open: SealedOpen, val unknownSender: SignalProtocolAddress? = null)

    /**
     * Held on the store's lock, as seal is, so one decryption's reads, writes and gate flags never
     * interleave with another's.
     */
    private fun attempt(sealed: ByteArray, validator: CapturingValidator, now: Long, approved: Map<String, IdentityKey>): Attempt = synchronized(store) {
        /**
         * The validator is shared by both attempts in open, so its certificate is cleared first;
         * sender keys are then gated only on a certificate captured during this decryption.
         */
        validator.certificate = null

        /**
         * A fresh view per attempt, so changed, unknown, mismatch and groupRefused always start
         * clear and describe this decryption alone.
         */
        val gated = GatedStore(store, approved) { validator.certificate }
        try {
            val result = cipher(gated).decrypt(validator, sealed, now)
            val account = UnidentifiedAccess.accountOf(result.senderUuid)
            val sender = account?.let { SignalProtocolAddress(it, result.deviceId) }
            // A sender-key message must name its group; any other message must not.
            val type = result.ciphertextMessageType
            val groupId = result.groupId.orElse(null)
            // An empty group id counts as naming no group.
            val naming = groupId != null && groupId.isNotEmpty()
            when {
                // A sender uuid with no known account is Invalid even though decryption succeeded.
                sender == null -> Attempt(SealedOpen(null, DecryptResult.Invalid))
                type == CiphertextMessage.SENDERKEY_TYPE ->
                    if (naming) {
                        Attempt(SealedOpen(sender, DecryptResult.Opened(result.paddedMessage), true))
                    } else {
                        Attempt(SealedOpen(sender, DecryptResult.Invalid))
                    }
                naming -> Attempt(SealedOpen(sender, DecryptResult.Invalid))
                else -> Attempt(SealedOpen(sender, DecryptResult.Opened(result.paddedMessage)))
            }
        } catch (e: ProtocolUntrustedIdentityException) {
            val sender = senderOf(e)
            val unknown = gated.unknown
            when {
                // The sender's identity is not held and no approved key was given for it.
                unknown != null && unknown.name == sender?.name -> Attempt(SealedOpen(sender, DecryptResult.UnverifiedSender), unknown)
                // An approved key was given, and it was not the one the message was sealed under.
                gated.mismatch -> Attempt(SealedOpen(sender, DecryptResult.Invalid))
                // Held, and different: nothing is delivered.
                gated.changed != null -> Attempt(SealedOpen(sender, DecryptResult.IdentityChanged(gated.changed!!)))
                else -> Attempt(SealedOpen(sender, DecryptResult.Invalid))
            }
        } catch (e: ProtocolDuplicateMessageException) {
            Attempt(SealedOpen(senderOf(e), DecryptResult.Duplicate))
        } catch (e: ProtocolNoSessionException) {
            // A group message whose sender key was refused is invalid, not a missing session.
            if (gated.groupRefused) {
                Attempt(SealedOpen(senderOf(e), DecryptResult.Invalid))
            } else {
                Attempt(SealedOpen(
                    sender = senderOf(e),
                    result = DecryptResult.NoSession,
                ))
            }
        } catch (e: ProtocolException) {
            Attempt(SealedOpen(senderOf(e), DecryptResult.Invalid))
        } catch (e: InvalidMetadataMessageException) {
            Attempt(SealedOpen(null, DecryptResult.Invalid))
        } catch (e: InvalidMetadataVersionException) {
            Attempt(SealedOpen(null, DecryptResult.Invalid))
        } catch (e: SelfSendException) {
            // Our own seal echoed back. Nothing to deliver.
            Attempt(SealedOpen(null, DecryptResult.Invalid))
        }
    }

    /**
     * The sender named by a failed decryption, translated to its account, or null if the
     * exception names none or the name is not recognised.
     */
    private fun senderOf(e: ProtocolException): SignalProtocolAddress? {
        // An exception that names no sender yields null.
        val uuid = e.sender ?: return null
        return UnidentifiedAccess.accountOf(uuid)?.let { SignalProtocolAddress(it, e.senderDevice) }
    }

    /** A sealed cipher over [over], acting as this store's own account and device. */
    private fun cipher(over: SignalProtocolStore) = SealedSessionCipher(
        over,
        UnidentifiedAccess.uuidOf(store.identity.accountId),
        null,
        store.identity.deviceId,
    )

    /**
     * A view over the store for *this one envelope*. It translates sender uuids to accounts,
     * gates trust in identities the store does not hold on [approved], and gates sender keys
     * on the envelope's certificate.
     */
    private class GatedStore(
        private val inner: ProtectedSignalStore,
        /** directory-published identities, keyed by **account**. */
        private val approved: Map<String, IdentityKey>,
        /** The envelope's certificate, once the validator has captured it. */
        private val certificate: () -> SenderCertificate?,
    ) : SignalProtocolStore by inner {

        /** Set when the held identity did not match the one presented. */
        var changed: IdentityKey? = null

        /** The sender whose identity is neither held nor approved. */
        var unknown: SignalProtocolAddress? = null

        /** Set when a key was approved and it was **not** the key presented. */
        var mismatch = false

        /** Set when a sender key was refused. */
        var groupRefused = false

        override fun isTrustedIdentity(
            address: SignalProtocolAddress,
            identityKey: IdentityKey,
            direction: IdentityKeyStore.Direction,
        ): Boolean {
            // Translated before any check, because approved and the inner store are keyed by
            // account while the cipher names senders by uuid.
            val address = address.local()

            // Sending, our own account, or an identity already held goes to the inner store; an
            // approved key never overrides a held identity.
            if (direction != IdentityKeyStore.Direction.RECEIVING
                || address.name == inner.identity.accountId
                || inner.getIdentity(address) != null
            ) {
                // Ourselves, or an identity the store already holds.
                val trusted = inner.isTrustedIdentity(address, identityKey, direction)
                if (!trusted) changed = identityKey
                return trusted
            }

            // Only an identity neither held nor ours reaches here, and approved decides it alone.
            return when (val approved = approved[address.name]) {
                null -> {
                    unknown = address
                    false
                }

                // Trusted only when the presented key equals the approved one.
                identityKey -> true

                else -> {
                    mismatch = true
                    false
                }
            }
        }

        override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange =
            inner.saveIdentity(address.local(), identityKey)

        override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
            inner.getIdentity(address.local())

        override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
            inner.loadSession(address.local())

        override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
            inner.loadExistingSessions(addresses.map { it.local() })

        override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
            inner.storeSession(address.local(), record)
        }

        override fun containsSession(address: SignalProtocolAddress): Boolean =
            inner.containsSession(address.local())

        override fun deleteSession(address: SignalProtocolAddress) {
            inner.deleteSession(address.local())
        }

        override fun getSubDeviceSessions(name: String): List<Int> =
            inner.getSubDeviceSessions(UnidentifiedAccess.accountOf(name) ?: name)

        override fun deleteAllSessions(name: String) {
            inner.deleteAllSessions(UnidentifiedAccess.accountOf(name) ?: name)
        }

        /**
         * An address whose name is a uuid, translated to its account; any other address
         * is returned as it is.
         */
        private fun SignalProtocolAddress.local(): SignalProtocolAddress {
            // A name with no '-' cannot be a uuid string, so the lookup is skipped.
            if ('-' !in name) return this
            // A uuid with no known account keeps its original name.
            val uuid = UnidentifiedAccess.accountOf(name) ?: return this
            return SignalProtocolAddress(uuid, deviceId)
        }

        /**
         * A sender key may be used only when the envelope's certificate carries the
         * identity key the store holds for [sender].
         */
        private fun senderKeyAllowed(sender: SignalProtocolAddress): Boolean {
            // No certificate captured yet means no sender key may be used.
            val signed = certificate()?.key ?: return false
            return inner.getIdentity(sender)?.publicKey == signed
        }

        override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? {
            val sender = sender.local()
            // Our own sender keys are never read through a sealed envelope; groupRefused lets a
            // later ProtocolNoSessionException be reported as Invalid.
            if (sender.name == inner.identity.accountId || !senderKeyAllowed(sender)) {
                groupRefused = true
                return null
            }
            return inner.loadSenderKey(sender, distributionId)
        }

        override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
            val sender = sender.local()
            // Refused on the same terms as loadSenderKey, and dropped without error.
            if (sender.name == inner.identity.accountId || !senderKeyAllowed(sender)) return
            inner.storeSenderKey(sender, distributionId, record)
        }
    }
}
