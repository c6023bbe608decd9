/*
 * Builds libsignal prekey records for publication: a signed EC prekey and a Kyber-1024 prekey,
 * each signed by the identity private key over its serialized public key, plus batches of unsigned
 * one-time EC prekeys. Each entry point checks its identifiers through requireId before generating
 * anything, so bad input fails with IllegalArgumentException and no key material is made. Every
 * call generates fresh key pairs, and nothing is cached or shared between calls.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.time.Instant
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Generates prekey records with identifiers in 1..[MAX_PRE_KEY_ID] and
 * one-time batches of at most [MAX_ONE_TIME_BATCH].
 */
internal object PreKeyGenerator {
    const val MAX_PRE_KEY_ID = 0xFFFFFF
    const val MAX_ONE_TIME_BATCH = 100

    fun signedPreKey(
        identity: IdentityKeyPair,
        id: Int,
        now: Instant
    ): SignedPreKeyRecord {
        requireId(id)
        val pair = ECKeyPair.generate()
        val signature = identity.privateKey.calculateSignature(
            pair.publicKey.serialize()
        )
        return SignedPreKeyRecord(id, now.toEpochMilli(), pair, signature)
    }

    fun kyberPreKey(
        identity: IdentityKeyPair,
        id: Int,
        now: Instant
    ): KyberPreKeyRecord {
        requireId(id)
        val pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val signature = identity.privateKey.calculateSignature(
            pair.publicKey.serialize()
        )
        return KyberPreKeyRecord(id, now.toEpochMilli(), pair, signature)
    }

    fun oneTimePreKeys(firstId: Int, count: Int): List<PreKeyRecord> {
        require(count in 1..MAX_ONE_TIME_BATCH) { "invalid prekey batch size" }
        requireId(firstId)
        // Both bounds are small enough that this sum cannot overflow Int. Checking end - 1 keeps
        // the last id in range: firstId 0xFFFFFF with count 2 gives a last id of 0x1000000, which
        // is rejected.
        val end = firstId + count // exclusive
        requireId(end - 1)
        return (firstId until end).map {
            PreKeyRecord(it, ECKeyPair.generate())
        }
    }

    private fun requireId(id: Int) {
        require(id in 1..MAX_PRE_KEY_ID) { "invalid prekey identifier" }
    }
}
