/*
 * Converts in-person codes to and from text. text() runs encode() and puts URL-safe unpadded
 * Base64 after the prefix; parse() strips the prefix, decodes the Base64 and passes the bytes to
 * decode(). The byte layout is the magic, a version byte and a type byte, then the account id and
 * username with one-byte lengths, then either the bundle's ints and keys with two-byte lengths or
 * one length-prefixed sealed envelope. decode() reads the fields in the exact order encode()
 * writes them, so the two must change together.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.util.Base64

/**
 * A code exchanged in person, as text with the [PREFIX] followed by URL-safe Base64.
 *
 * [Card] carries an account's published pre-key bundle.
 * [Hello] carries a sealed first message instead.
 */
sealed interface InPersonCode {
    val accountId: String
    val username: String?

    class Card(
        override val accountId: String,
        override val username: String?,
        val bundle: PublishedPreKeyBundle,
    ) : InPersonCode

    class Hello(
        override val accountId: String,
        override val username: String?,
        val envelope: SignalEnvelope,
    ) : InPersonCode

    companion object {
        const val PREFIX = "MSIP1:"
        private val MAGIC = "MSIP".toByteArray(Charsets.US_ASCII)
        private const val VERSION = 1
        const val TYPE_CARD = 1
        const val TYPE_HELLO = 2

        // Upper bounds for the length-prefixed fields, checked before anything is allocated.
        private const val MAX_KEY = 2048
        private const val MAX_SIG = 128
        private const val MAX_ENVELOPE = 4096
        /**
         * Caps the decoded byte size. parse() allows text up to twice this before decoding, which
         * covers Base64's 4/3 growth: 4600 bytes encode to about 6134 characters.
         */
        private const val MAX_CODE = 4600

        fun text(code: InPersonCode): String {
            val raw = encode(code)
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        }

        fun parse(text: String): InPersonCode {
            val trimmed = text.trim()
            require(trimmed.startsWith(PREFIX) && trimmed.length <= MAX_CODE * 2) {
                "not a CarrierMSG in-person code"
            }
            val body = trimmed.removePrefix(PREFIX)
            val raw = try {
                Base64.getUrlDecoder().decode(body)
            } catch (_: IllegalArgumentException) {
                // A malformed Base64 body gets the same message that decode() uses for truncated
                // input.
                throw IllegalArgumentException("damaged code")
            }
            return decode(raw)
        }

        fun encode(code: InPersonCode): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(MAGIC)
            // write(Int) keeps only the low 8 bits, so the version and the type take one byte
            // each.
            out.write(VERSION)
            // Any code that is not a Card is tagged as a Hello.
            out.write(if (code is Card) TYPE_CARD else TYPE_HELLO)
            out.writeLengthPrefixed(code.accountId.toByteArray(Charsets.UTF_8), 1)
            // A null username is written as an empty field, and decode() turns an empty field back
            // into null.
            out.writeLengthPrefixed((code.username ?: "").toByteArray(Charsets.UTF_8), 1)
            when (code) {
                is Card -> {
                    val bundle = code.bundle
                    // writeInt is big-endian, which matches the default byte order of the
                    // ByteBuffer in decode().
                    out.writeInt(bundle.registrationId)
                    out.writeInt(bundle.deviceId)
                    out.writeLengthPrefixed(bundle.identityKey, 2)
                    out.writeInt(bundle.signedPreKeyId)
                    out.writeLengthPrefixed(bundle.signedPreKey, 2)
                    out.writeLengthPrefixed(bundle.signedPreKeySignature, 2)
                    out.writeInt(bundle.kyberPreKeyId)
                    out.writeLengthPrefixed(bundle.kyberPreKey, 2)
                    out.writeLengthPrefixed(bundle.kyberPreKeySignature, 2)
                }
                is Hello -> out.writeLengthPrefixed(code.envelope.encode(), 2)
            }
            return out.toByteArray()
        }

        fun decode(bytes: ByteArray): InPersonCode {
            require(bytes.size <= MAX_CODE) { "code too large" }
            val b = ByteBuffer.wrap(bytes)
            try {
                val magic = ByteArray(4)
                b.get(magic)
                require(magic.contentEquals(MAGIC) && b.get().toInt() == VERSION) { "not a CarrierMSG in-person code" }
                val type = b.get().toInt()
                // The length prefix is one byte, but on read it is capped at 64.
                val accountId = b.read(1, 64).decodeToString()
                require(AccountId.isValid(accountId)) { "bad account id" }
                val username = b.read(1, 64).decodeToString().ifEmpty { null }
                val code: InPersonCode = when (type) {
                    // Named arguments are evaluated in source order, so the b.int and b.read calls
                    // consume bytes in the order encode() wrote them. The bundle takes its account
                    // id from the header, and the one-time pre-key is not carried.
                    TYPE_CARD -> Card(
                        accountId = accountId,
                        username = username,
                        bundle = PublishedPreKeyBundle(
                            accountId = accountId,
                            registrationId = b.int,
                            deviceId = b.int,
                            identityKey = b.read(2, MAX_KEY),
                            signedPreKeyId = b.int,
                            signedPreKey = b.read(2, MAX_KEY),
                            signedPreKeySignature = b.read(2, MAX_SIG),
                            kyberPreKeyId = b.int,
                            kyberPreKey = b.read(2, MAX_KEY),
                            kyberPreKeySignature = b.read(2, MAX_SIG),
                            oneTimePreKeyId = null,
                            oneTimePreKey = null,
                        ),
                    )
                    TYPE_HELLO -> Hello(accountId, username, SignalEnvelope.decode(b.read(2, MAX_ENVELOPE)))
                    else -> throw IllegalArgumentException("unknown code type")
                }
                // Any bytes left after the last field are rejected, so each code has exactly one
                // byte form.
                require(!b.hasRemaining()) { "trailing data" }
                return code
            } catch (e: BufferUnderflowException) {
                throw IllegalArgumentException("damaged code")
            }
        }

        private fun ByteBuffer.read(lengthBytes: Int, max: Int): ByteArray {
            // The mask reads the length as unsigned. For example, the byte 0xC8 gives 200, not
            // -56.
            val len = if (lengthBytes == 1) get().toInt() and 0xFF else short.toInt() and 0xFFFF
            // The length is checked before the array is allocated, so a forged prefix cannot force
            // a large allocation.
            require(len <= max) { "field too large" }
            val out = ByteArray(len)
            get(out)
            return out
        }

        private fun ByteArrayOutputStream.writeLengthPrefixed(data: ByteArray, lengthBytes: Int) {
            if (lengthBytes == 1) {
                require(data.size <= 0xFF)
                write(data.size)
            } else {
                require(data.size <= 0xFFFF)
                // The high byte is written first, which matches the big-endian short read in
                // read().
                write(data.size ushr 8)
                write(data.size and 0xFF)
            }
            write(data)
        }

        private fun ByteArrayOutputStream.writeInt(value: Int) {
            write(ByteBuffer.allocate(4).putInt(value).array())
        }
    }
}
