/*
 * Writes an account's initial prekeys into a ProtectedSignalStore and later reads them back to
 * assemble a PublishedPreKeyBundle. provision must run first, because bundle throws
 * IllegalStateException while the store holds no signed or Kyber prekey. bundle copies only public
 * keys, signatures and identifiers out of the stored records, never their private halves.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.time.Instant

/**
 * Provisions prekeys once and builds the published bundle from the same
 * store. A second provisioning attempt fails.
 */
internal object PreKeyPublication {
    const val DEFAULT_ONE_TIME_COUNT = 20

    fun provision(
        store: ProtectedSignalStore,
        now: Instant = Instant.now(),
        oneTimeCount: Int = DEFAULT_ONE_TIME_COUNT
    ) {
        // Provisioning is refused if either a signed or a Kyber prekey already exists. A repeat
        // call therefore throws IllegalStateException instead of overwriting id 1.
        check(store.loadSignedPreKeys().isEmpty() && store.loadKyberPreKeys().isEmpty()) {
            "prekeys already provisioned"
        }
        val identity = store.identity.identityKeyPair
        store.storeSignedPreKey(1, PreKeyGenerator.signedPreKey(identity, 1, now))
        store.storeKyberPreKey(1, PreKeyGenerator.kyberPreKey(identity, 1, now))
        for (record in PreKeyGenerator.oneTimePreKeys(1, oneTimeCount)) {
            store.storePreKey(record.id, record)
        }
    }

    fun bundle(
        store: ProtectedSignalStore,
        oneTimePreKeyId: Int?
    ): PublishedPreKeyBundle {
        // When several signed or Kyber prekeys are stored, the one with the highest id is
        // published.
        val signed = store.loadSignedPreKeys()
            .maxByOrNull { it.id }
            ?: error("no signed prekey")
        val kyber = store.loadKyberPreKeys()
            .maxByOrNull { it.id }
            ?: error("no kyber prekey")
        // A null oneTimePreKeyId yields a bundle without a one-time prekey.
        val oneTime = oneTimePreKeyId?.let(store::loadPreKey)
        return with(store.identity) {
            PublishedPreKeyBundle(
                accountId = accountId,
                deviceId = deviceId,
                registrationId = registrationId,
                identityKey = identityKeyPair.publicKey.serialize(),
                signedPreKeyId = signed.id,
                signedPreKey = signed.keyPair.publicKey.serialize(),
                signedPreKeySignature = signed.signature,
                kyberPreKeyId = kyber.id,
                kyberPreKey = kyber.keyPair.publicKey.serialize(),
                kyberPreKeySignature = kyber.signature,
                oneTimePreKeyId = oneTime?.id,
                oneTimePreKey = oneTime?.keyPair?.publicKey?.serialize()
            )
        }
    }
}
