/*
 * Keeps one device's Signal protocol state in memory as serialized byte arrays: remote identities,
 * sessions, one-time, signed and Kyber prekeys, Kyber reuse markers and sender keys. After each
 * change it writes the whole set to one sealed file. Instances come only from create or open in
 * the companion; open reads the file, unseals it with an account-bound context and decodes it.
 * Methods that change the maps then call persist, which re-encodes, re-seals and atomically
 * replaces the file. The non-private methods all synchronize on the instance, so a change and its
 * write happen under one lock.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.io.readBytes
import kotlin.io.use
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Durable, encrypted local Signal state for one account on one device.
 *
 * The whole record set is sealed as one unit under [RecordSealer] and written
 * atomically via a temp file and rename, so an interrupted write leaves the
 * previous state intact.
 */
class ProtectedSignalStore private constructor(
    private val file: File,
    private val sealer: RecordSealer,
    val identity: LocalSignalIdentity,
    private val state: State,
) : SignalProtocolStore {

    /**
     * Records are held as serialized bytes and rebuilt on every load. Session keys are
     * "deviceId:name", identity keys always use device 1, and sender keys append "/distributionId"
     * to a session-style key. kyberUses holds "kyberId:signedId:hexBaseKey" strings. LinkedHashMap
     * keeps insertion order, so encode writes entries in the order they were first added.
     */
    private class State(
        val identities: MutableMap<String, ByteArray> = LinkedHashMap(),
        val sessions: MutableMap<String, ByteArray> = LinkedHashMap(),
        val preKeys: MutableMap<Int, ByteArray> = LinkedHashMap(),
        val signedPreKeys: MutableMap<Int, ByteArray> = LinkedHashMap(),
        val kyberPreKeys: MutableMap<Int, ByteArray> = LinkedHashMap(),
        val kyberUses: MutableSet<String> = LinkedHashSet(),
        val senderKeys: MutableMap<String, ByteArray> = LinkedHashMap(),
    )

    @Synchronized
    override fun getIdentityKeyPair(): IdentityKeyPair = identity.identityKeyPair

    @Synchronized
    override fun getLocalRegistrationId(): Int = identity.registrationId

    @Synchronized
    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
    ): IdentityKeyStore.IdentityChange {
        // The local account's own identity is never put in the map; a different key for it fails
        // the check with IllegalStateException.
        if (address.name == identity.accountId) {
            check(identityKey == identity.identityKeyPair.publicKey) { "not this account's identity" }
            return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }
        // Identities are keyed by name with device 1, so every device of a peer shares one stored
        // key.
        val key = identityKeyOf(address)
        val stored = state.identities[key]
        val proposed = identityKey.serialize()
        if (stored == null) {
            // First sighting of this remote identity.
            state.identities[key] = proposed
            persist()
        } else if (!stored.contentEquals(proposed)) {
            // A changed identity is only taken through acceptChangedIdentity.
            throw IllegalStateException("identity change requires explicit acceptance")
        }
        // Every path that does not throw returns NEW_OR_UNCHANGED; repeating an already stored key
        // neither changes nor persists anything.
        return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    @Synchronized
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        // direction is not consulted anywhere in this method.
        if (address.name == identity.accountId) return identityKey == identity.identityKeyPair.publicKey
        val stored = state.identities[identityKeyOf(address)] ?: return true // trust on first use
        // Compares serialized bytes, so only an exact match with the stored key is trusted.
        return stored.contentEquals(identityKey.serialize())
    }

    @Synchronized
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        if (address.name == identity.accountId) identity.identityKeyPair.publicKey
        else state.identities[identityKeyOf(address)]?.let { IdentityKey(it) }

    /** Explicitly accept a changed identity, dropping every session with that peer. */
    @Synchronized
    fun acceptChangedIdentity(address: SignalProtocolAddress, newIdentity: IdentityKey) {
        // Overwrites the name-wide identity unconditionally and persists even if the key is the
        // same. Sessions for every device of that name are dropped, e.g. both "1:bob" and "3:bob";
        // keys parseAddressKey cannot split are kept.
        state.identities[identityKeyOf(address)] = newIdentity.serialize()
        // A new identity invalidates every cached session with that peer.
        state.sessions.keys.removeAll { (parseAddressKey(it) ?: return@removeAll false).first == address.name }
        persist()
    }

    /**
     * A missing id throws InvalidKeyIdException; each call builds a new record from the stored
     * bytes.
     */
    @Synchronized
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        state.preKeys[preKeyId]?.let { PreKeyRecord(it) } ?: throw InvalidKeyIdException("no such prekey")

    @Synchronized
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        state.preKeys[preKeyId] = record.serialize()
        persist()
    }

    @Synchronized
    override fun containsPreKey(preKeyId: Int): Boolean = state.preKeys.containsKey(preKeyId)

    @Synchronized
    override fun removePreKey(preKeyId: Int) {
        // Persists only when an entry was actually removed, so removing an unknown id writes
        // nothing.
        if (state.preKeys.remove(preKeyId) != null) persist()
    }

    /** One-time prekey ids currently held. */
    @Synchronized
    fun oneTimePreKeyIds(): List<Int> = state.preKeys.keys.toList()

    @Synchronized
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        state.signedPreKeys[signedPreKeyId]?.let { SignedPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("no such signed prekey")

    /**
     * Records come back in the order their ids were first stored.
     */
    @Synchronized
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        state.signedPreKeys.values.map { SignedPreKeyRecord(it) }

    @Synchronized
    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        state.signedPreKeys[signedPreKeyId] = record.serialize()
        persist()
    }

    @Synchronized
    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        state.signedPreKeys.containsKey(signedPreKeyId)

    @Synchronized
    override fun removeSignedPreKey(signedPreKeyId: Int) {
        if (state.signedPreKeys.remove(signedPreKeyId) != null) persist()
    }

    @Synchronized
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        state.kyberPreKeys[kyberPreKeyId]?.let { KyberPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("no such kyber prekey")

    @Synchronized
    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        state.kyberPreKeys.values.map { KyberPreKeyRecord(it) }

    @Synchronized
    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        state.kyberPreKeys[kyberPreKeyId] = record.serialize()
        persist()
    }

    @Synchronized
    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        state.kyberPreKeys.containsKey(kyberPreKeyId)

    @Synchronized
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        // For example, kyber id 5, signed id 2 and a base key serializing to bytes 05 ab give
        // "5:2:05ab".
        val key = "$kyberPreKeyId:$signedPreKeyId:${baseKey.serialize().toHex()}"
        // add returns false for a repeated tuple; the exception is thrown before persist, so
        // neither the set nor the file changes.
        if (!state.kyberUses.add(key)) {
            throw ReusedBaseKeyException("kyber prekey reused with the same base key")
        }
        persist()
    }

    @Synchronized
    override fun loadSession(address: SignalProtocolAddress): SessionRecord {
        // A missing session yields a new empty SessionRecord that is not stored until storeSession
        // is called.
        val stored = state.sessions[addressKey(address)] ?: return SessionRecord()
        return SessionRecord(stored)
    }

    /**
     * Throws on the first address without a stored session, so no list is returned for the others.
     */
    @Synchronized
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { address ->
            val stored = state.sessions[addressKey(address)] ?: throw NoSessionException("no session")
            SessionRecord(stored)
        }

    /**
     * Lists device ids other than 1 for the name; keys "1:bob", "2:bob" and "3:alice" give [2] for
     * bob.
     */
    @Synchronized
    override fun getSubDeviceSessions(name: String): List<Int> =
        state.sessions.keys.mapNotNull { parseAddressKey(it) }
            .filter { it.first == name && it.second != PRIMARY_DEVICE_ID }
            .map { it.second }

    @Synchronized
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        state.sessions[addressKey(address)] = record.serialize()
        persist()
    }

    /** Names of every peer with a stored primary-device session, excluding this account. */
    @Synchronized
    fun sessionPeers(): List<String> =
        state.sessions.keys.mapNotNull { parseAddressKey(it) }
            .filter { (name, deviceId) -> deviceId == PRIMARY_DEVICE_ID && name != identity.accountId }
            .map { it.first }

    /**
     * A stored record without a sender chain counts as no session, though loadSession still
     * returns it.
     */
    @Synchronized
    override fun containsSession(address: SignalProtocolAddress): Boolean =
        state.sessions[addressKey(address)]?.let { SessionRecord(it).hasSenderChain() } ?: false

    @Synchronized
    override fun deleteSession(address: SignalProtocolAddress) {
        if (state.sessions.remove(addressKey(address)) != null) persist()
    }

    @Synchronized
    fun forget(address: SignalProtocolAddress) {
        // Removes the session for this exact device but the identity shared by every device of the
        // name. For ("bob", 3) that is "3:bob" and "1:bob", leaving any "2:bob" session in place.
        val sessionRemoved = state.sessions.remove(addressKey(address)) != null
        val identityRemoved = state.identities.remove(identityKeyOf(address)) != null
        if (sessionRemoved || identityRemoved) persist()
    }

    @Synchronized
    override fun deleteAllSessions(name: String) {
        if (state.sessions.keys.removeAll { (parseAddressKey(it) ?: return@removeAll false).first == name }) {
            persist()
        }
    }

    @Synchronized
    override fun storeSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID,
        record: SenderKeyRecord,
    ) {
        // The key joins device, name and distribution id, e.g. "1:bob/<uuid>"; storing the same
        // triple again overwrites the record.
        state.senderKeys[senderKey(sender, distributionId)] = record.serialize()
        persist()
    }

    /**
     * Returns null when nothing is stored for that sender and distribution id.
     */
    @Synchronized
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        state.senderKeys[senderKey(sender, distributionId)]?.let { SenderKeyRecord(it) }

    /**
     * The numeric device id comes first so parseAddressKey can split at the first colon even when
     * the name contains colons.
     */
    private fun addressKey(address: SignalProtocolAddress): String = "${address.deviceId}:${address.name}"

    private fun identityKeyOf(address: SignalProtocolAddress): String = "$PRIMARY_DEVICE_ID:${address.name}"

    private fun senderKey(sender: SignalProtocolAddress, distributionId: UUID): String =
        "${addressKey(sender)}/$distributionId"

    /**
     * Writes the full state every time. If the write throws, the in-memory change made just before
     * it remains while the file keeps its earlier contents.
     */
    private fun persist() = write(file, sealer, identity, state)

    companion object {
        // Written in the wire header and embedded in the sealing context.
        private const val VERSION = 1
        private const val MAGIC = "MSSS"
        // 16 MiB (16,777,216 bytes), applied to the sealed file on open and passed to WireReader
        // for the plaintext.
        private const val MAX_FILE = 16 * 1024 * 1024
        // Cap on the entry count of each map and of kyberUses when decoding.
        private const val MAX_ENTRIES = 100_000
        // Cap on each serialized record and on the identity key pair bytes when decoding.
        private const val MAX_RECORD = 256 * 1024
        private const val PRIMARY_DEVICE_ID = 1

        /** Create a fresh store at [file]; refuses to overwrite existing state. */
        @Throws(SignalStoreUnavailableException::class)
        fun create(file: File, sealer: RecordSealer, identity: LocalSignalIdentity): ProtectedSignalStore {
            // Checked before writing so an existing store is never replaced by an empty one. The
            // empty state is then written at once, so the file exists before the instance is
            // returned.
            if (file.exists()) throw SignalStoreUnavailableException("store already exists")
            val state = State()
            write(file, sealer, identity, state)
            return ProtectedSignalStore(file, sealer, identity, state)
        }

        /**
         * Open the store at [file]. Fails closed: any read, authentication, or
         * decode failure throws [SignalStoreUnavailableException].
         */
        @Throws(SignalStoreUnavailableException::class, InvalidKeyException::class)
        fun open(file: File, sealer: RecordSealer, expectedAccountId: String): ProtectedSignalStore {
            val sealed = try {
                // These exceptions are not IOExceptions, so they pass through the catch unchanged.
                if (!file.isFile) throw SignalStoreUnavailableException("store missing")
                if (file.length() > MAX_FILE) throw SignalStoreUnavailableException("store too large")
                file.readBytes()
            } catch (e: IOException) {
                throw SignalStoreUnavailableException("store unreadable", e)
            }
            val plain = try {
                // The context is rebuilt from expectedAccountId, while write builds it from the
                // stored identity's account id.
                sealer.open(sealed, context(expectedAccountId))
            } catch (e: SealedRecordException) {
                throw SignalStoreUnavailableException("store failed authentication", e)
            }
            return try {
                val (identity, state) = decode(plain, expectedAccountId)
                ProtectedSignalStore(file, sealer, identity, state)
            } catch (e: MalformedWireException) {
                throw SignalStoreUnavailableException("store malformed", e)
            } catch (e: Exception) {
                // The account-mismatch error from decode keeps its own message; any other
                // exception is wrapped as invalid contents.
                if (e is SignalStoreUnavailableException) throw e
                throw SignalStoreUnavailableException("store contents invalid", e)
            }
        }

        // Joins VERSION and the account id: version 1 and account alice give
        // "midnight-select/signal-store/v1/alice".
        private fun context(accountId: String): ByteArray =
            "midnight-select/signal-store/v$VERSION/$accountId".toByteArray(Charsets.UTF_8)

        /** Atomic replacement: write a sibling temp file, fsync, then rename over. */
        private fun write(file: File, sealer: RecordSealer, identity: LocalSignalIdentity, state: State) {
            val sealed = sealer.seal(encode(identity, state), context(identity.accountId))
            // Same directory as the target, so the rename stays on one file system, which
            // ATOMIC_MOVE requires.
            val temp = File(file.parentFile, "${file.name}.tmp")
            try {
                FileOutputStream(temp).use { stream ->
                    stream.write(sealed)
                    // Syncs the bytes to disk before the rename makes them the live store.
                    stream.fd.sync()
                }
                Files.move(
                    temp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: IOException) {
                // A failed write or move leaves the original file as it was; the temp file is
                // removed and the error wrapped.
                temp.delete()
                throw SignalStoreUnavailableException("store write failed", e)
            }
        }

        // Field order here is the wire format. decode reads in exactly this order, so any change
        // must be made in both places.
        private fun encode(identity: LocalSignalIdentity, state: State): ByteArray {
            val w = WireWriter(MAGIC, VERSION)
            w.string(identity.accountId)
            w.int(identity.deviceId)
            w.int(identity.registrationId)
            w.bytes(identity.identityKeyPair.serialize())
            stringMap(w, state.identities)
            stringMap(w, state.sessions)
            intMap(w, state.preKeys)
            intMap(w, state.signedPreKeys)
            intMap(w, state.kyberPreKeys)
            w.int(state.kyberUses.size)
            state.kyberUses.forEach { w.string(it) }
            stringMap(w, state.senderKeys)
            return w.toByteArray()
        }

        @Throws(MalformedWireException::class, SignalStoreUnavailableException::class, InvalidKeyException::class)
        private fun decode(plain: ByteArray, expectedAccountId: String): Pair<LocalSignalIdentity, State> {
            val r = WireReader(plain, MAGIC, VERSION, MAX_FILE)
            // The account id is read first with a limit of 64, so a store for another account is
            // rejected before any key material is decoded.
            val accountId = r.string(64)
            if (accountId != expectedAccountId) throw SignalStoreUnavailableException("store belongs to another account")
            val identity = LocalSignalIdentity(
                accountId = accountId,
                deviceId = r.int(),
                registrationId = r.int(),
                identityKeyPair = IdentityKeyPair(r.bytes(MAX_RECORD)),
            )
            // Keys of string maps are read with a limit of 512, kyberUses strings with 4096, and
            // every record with MAX_RECORD.
            val state = State(
                identities = stringMap(r),
                sessions = stringMap(r),
                preKeys = intMap(r),
                signedPreKeys = intMap(r),
                kyberPreKeys = intMap(r),
                kyberUses = LinkedHashSet<String>().also { set ->
                    repeat(r.count(MAX_ENTRIES)) { set += r.string(4096) }
                },
                senderKeys = stringMap(r),
            )
            // Called only after every field has been read, in the order encode wrote them.
            r.finish()
            return identity to state
        }

        private fun stringMap(w: WireWriter, map: Map<String, ByteArray>) {
            w.int(map.size)
            map.forEach { (k, v) -> w.string(k); w.bytes(v) }
        }

        private fun intMap(w: WireWriter, map: Map<Int, ByteArray>) {
            w.int(map.size)
            map.forEach { (k, v) -> w.int(k); w.bytes(v) }
        }

        @Throws(MalformedWireException::class)
        private fun stringMap(r: WireReader): MutableMap<String, ByteArray> =
            LinkedHashMap<String, ByteArray>().also { map ->
                repeat(r.count(MAX_ENTRIES)) { map[r.string(512)] = r.bytes(MAX_RECORD) }
            }

        @Throws(MalformedWireException::class)
        private fun intMap(r: WireReader): MutableMap<Int, ByteArray> =
            LinkedHashMap<Int, ByteArray>().also { map ->
                repeat(r.count(MAX_ENTRIES)) { map[r.int()] = r.bytes(MAX_RECORD) }
            }

        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned: -1
        // becomes "ff".
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

        // Splits at the first colon. "2:a:b" gives ("a:b", 2), while "bob", ":bob" and "x:bob"
        // give null.
        private fun parseAddressKey(key: String): Pair<String, Int>? {
            val separator = key.indexOf(':')
            if (separator <= 0) return null
            val deviceId = key.substring(0, separator).toIntOrNull() ?: return null
            return key.substring(separator + 1) to deviceId
        }
    }
}
