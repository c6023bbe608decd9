/*
 * Carries one device's published prekey bundle as plain fields, converts it to a libsignal
 * PreKeyBundle, and encodes or decodes it in a bounded wire format. Decode reads the fields in
 * exactly the order encode writes them. It then builds the object through the constructor, so the
 * same invariants hold for parsed and locally built bundles. The optional one-time prekey goes on
 * the wire as a boolean flag, followed by its id and key only when the flag is true.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.IOException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * Bir hesabın yayınlanan ön anahtar demetinin tel biçimi; libsignal PreKeyBundle'ının
 * parçalarını açıkça taşır. Tek kullanımlık ön anahtar isteğe bağlıdır: kimliği ile
 * anahtarı ya birlikte bulunur ya da ikisi de yoktur.
 */
class PublishedPreKeyBundle(
    val accountId: String,
    val deviceId: Int,
    val registrationId: Int,
    val identityKey: ByteArray,
    val signedPreKeyId: Int,
    val signedPreKey: ByteArray,
    val signedPreKeySignature: ByteArray,
    val kyberPreKeyId: Int,
    val kyberPreKey: ByteArray,
    val kyberPreKeySignature: ByteArray,
    val oneTimePreKeyId: Int?,
    val oneTimePreKey: ByteArray?,
) {
    /**
     * Every construction path passes through here, including decode. A bundle with a one-time id
     * but no key, or a key but no id, is rejected with IllegalArgumentException.
     */
    init {
        AccountId.requireValid(accountId)
        require((oneTimePreKeyId == null) == (oneTimePreKey == null)) { "incomplete one-time prekey" }
    }

    /** libsignal nesnesine çevirir; tek kullanımlık ön anahtar yoksa kimliği -1'dir. */
    @Throws(Exception::class)
    fun toLibsignal(): PreKeyBundle = PreKeyBundle(
        registrationId, deviceId,
        oneTimePreKeyId?.toInt() ?: -1,
        oneTimePreKey?.let { ECPublicKey(it) },
        signedPreKeyId, ECPublicKey(signedPreKey), signedPreKeySignature,
        IdentityKey(identityKey), kyberPreKeyId, KEMPublicKey(kyberPreKey), kyberPreKeySignature,
    )

    /**
     * The `!!` cannot fail because init ties the key's presence to the id's presence. Any change
     * to the field order must be mirrored in decode.
     */
    @Throws(IOException::class)
    fun encode(): ByteArray = WireWriter(MAGIC, VERSION)
        .string(accountId).int(deviceId).int(registrationId).bytes(identityKey)
        .int(signedPreKeyId).bytes(signedPreKey).bytes(signedPreKeySignature)
        .int(kyberPreKeyId).bytes(kyberPreKey).bytes(kyberPreKeySignature)
        .bool(oneTimePreKeyId != null)
        .apply { if (oneTimePreKeyId != null) int(oneTimePreKeyId).bytes(oneTimePreKey!!) }
        .toByteArray()

    /**
     * The limits are applied only on decode: the whole-input cap goes to WireReader, and the
     * per-field caps go to each key or signature read.
     */
    companion object {
        private const val MAGIC = "MSPB"
        private const val VERSION = 1
        private const val MAX_KEY = 2_048
        private const val MAX_SIGNATURE = 128
        private const val MAX_ENCODED = 8_192

        /** Alanları uzunluk sınırlarıyla okur; hesap kimliğini doğrular. */
        @Throws(MalformedWireException::class)
        fun decode(encoded: ByteArray): PublishedPreKeyBundle {
            val reader = WireReader(encoded, MAGIC, VERSION, MAX_ENCODED)
            val accountId = reader.string(64)
            // The account id is validated here so that a bad id surfaces as MalformedWireException
            // rather than as the constructor's IllegalArgumentException.
            if (!AccountId.isValid(accountId)) throw MalformedWireException("invalid account identifier")
            val deviceId = reader.int()
            val registrationId = reader.int()
            val identityKey = reader.bytes(MAX_KEY)
            val signedPreKeyId = reader.int()
            val signedPreKey = reader.bytes(MAX_KEY)
            val signedPreKeySignature = reader.bytes(MAX_SIGNATURE)
            val kyberPreKeyId = reader.int()
            val kyberPreKey = reader.bytes(MAX_KEY)
            val kyberPreKeySignature = reader.bytes(MAX_SIGNATURE)
            // When the flag is true, the id is read and then the key. When it is false, neither is
            // read, matching encode.
            val present = reader.bool()
            val oneTimePreKeyId = if (present) reader.int() else null
            val oneTimePreKey = if (present) reader.bytes(MAX_KEY) else null
            reader.finish()
            return PublishedPreKeyBundle(
                accountId = accountId,
                deviceId = deviceId,
                registrationId = registrationId,
                identityKey = identityKey,
                signedPreKeyId = signedPreKeyId,
                signedPreKey = signedPreKey,
                signedPreKeySignature = signedPreKeySignature,
                kyberPreKeyId = kyberPreKeyId,
                kyberPreKey = kyberPreKey,
                kyberPreKeySignature = kyberPreKeySignature,
                oneTimePreKeyId = oneTimePreKeyId,
                oneTimePreKey = oneTimePreKey,
            )
        }
    }
}
