package com.renvotro.midnightmessenger.signalpilot

import java.util.UUID

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.groups.state.SenderKeyStore
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage

/**
 * Sender keys: group messaging without the caller holding a session with
 * every member. All store access is synchronized on [store].
 */
class GroupMessaging(
    private val store: ProtectedSignalStore,
) {

    private val local: SignalProtocolAddress get() = store.identity.address

    /**
     * The serialized distribution must reach the members before they can decrypt what encrypt
     * produces under this id.
     */
    fun distributionFor(distributionId: UUID): ByteArray = synchronized(store) {
        GroupSessionBuilder(store).create(local, distributionId).serialize()
    }

    /**
     * Record someone else's chain key. This is not trust: it decrypts nothing
     * until a message authenticates against it. False when the distribution
     * message is malformed.
     */
    fun acceptDistribution(sender: SignalProtocolAddress, distribution: ByteArray): Boolean =
        synchronized(store) { acceptUnlocked(sender, distribution) }

    /** Store one distribution. Caller holds the lock on [store]. */
    private fun acceptUnlocked(sender: SignalProtocolAddress, distribution: ByteArray): Boolean = try {
        // Malformed bytes throw from the SenderKeyDistributionMessage constructor and are turned
        // into false below.
        GroupSessionBuilder(store).process(sender, SenderKeyDistributionMessage(distribution))
        true
    } catch (e: InvalidMessageException) {
        false
    } catch (e: InvalidVersionException) {
        false
    } catch (e: LegacyMessageException) {
        false
    } catch (e: InvalidKeyException) {
        false
    }

    /**
     * Null when there is no sender key to encrypt with yet, in which case
     * [distributionFor] must go out first.
     */
    fun encrypt(distributionId: UUID, plaintext: ByteArray): ByteArray? {
        // The limit applies to the unpadded size, and exactly 65536 bytes is allowed.
        require(plaintext.size <= 65536) { "message too large" }
        return synchronized(store) {
            try {
                // Only the padded bytes are encrypted. Decrypt returns them as opened, so removing
                // the padding is left to the receiver.
                GroupCipher(store, local).encrypt(distributionId, MessagePadding.pad(plaintext)).serialize()
            } catch (e: NoSessionException) {
                null
            }
        }
    }

    /**
     * The lock covers only the decryption. Exceptions other than those caught below propagate to
     * the caller.
     */
    fun decrypt(sender: SignalProtocolAddress, ciphertext: ByteArray): DecryptResult = try {
        synchronized(store) {
            DecryptResult.Opened(GroupCipher(store, sender).decrypt(ciphertext))
        }
    } catch (e: DuplicateMessageException) {
        // A replayed message is reported apart from a corrupt one.
        DecryptResult.Duplicate
    } catch (e: NoSessionException) {
        // No chain key for this sender: the distribution has not arrived yet,
        // or we missed it.
        DecryptResult.NoSession
    } catch (e: InvalidMessageException) {
        DecryptResult.Invalid
    } catch (e: LegacyMessageException) {
        DecryptResult.Invalid
    }

    companion object {
        /** Largest ordinary group. */
        const val MAX_MEMBERS = 50

        /** Largest broadcast channel. */
        const val MAX_BROADCAST_MEMBERS = 1500

        /** Largest community. */
        const val MAX_COMMUNITY_MEMBERS = 200

        /**
         * Throws IllegalArgumentException when the count is outside the range for the kind of
         * group.
         */
        fun requireGroupSize(memberCount: Int, broadcast: Boolean = false, community: Boolean = false) {
            val cap = when {
                // If both flags are set, the broadcast limit applies.
                broadcast -> MAX_BROADCAST_MEMBERS
                community -> MAX_COMMUNITY_MEMBERS
                else -> MAX_MEMBERS
            }
            // A broadcast may have a single member. Every other kind needs at least two.
            val floor = if (broadcast) 1 else 2
            require(memberCount in floor..cap) {
                "groups hold $floor to $cap members"
            }
        }
    }
}
