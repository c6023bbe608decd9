/*
 * Implements both ends of Oblivious HTTP with one fixed HPKE suite, plus a BinaryHTTP known-length
 * codec for the inner messages. It also holds a path allow-list for the relay hop and parsers for
 * a signed gateway config and a relay list. A client parses the gateway key config, and
 * encapsulateRequest seals a request while keeping the exported secret and enc in an Encapsulated
 * so openResponse can decrypt the reply. Gateway.decapsulate mirrors this, exporting the same
 * secret so Opened.respond can seal the reply. parseConfig and parseRelays turn JSON into values
 * or null, and configTrusted checks a parsed config's cell, time window and Ed25519 signature.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

// Oblivious HTTP encapsulation over BinaryHTTP, plus parsing and
// verification of the signed gateway config and the relay list.

object LoftHop {
  const val MAX_REQUEST_BYTES = 128 * 1024
  const val MIN_RELAYS = 2
  /**
   * Length of the random nonce that starts every encapsulated response; it is also part of the
   * HKDF salt for the response key and IV.
   */
  const val RESPONSE_NONCE = 16

  // HPKE identifiers of the one supported suite.
  const val KEM_X25519_HKDF_SHA256 = 0x20
  const val KDF_HKDF_SHA256 = 0x0001
  const val AEAD_AES_128_GCM = 0x0001

  // First line of the signed statement that binds a gateway config to its
  // home cell.
  const val CONFIG_STATEMENT = "midnight-select-ohttp-config"
  /**
   * Lets a config issued slightly in the future pass: issuedAt may be up to 300000 ms past now.
   */
  private const val SKEW_MS = 5 * 60 * 1000L

  /**
   * The request label prefixes the HPKE info and the response label is the exporter context, so
   * client and gateway must use identical bytes.
   */
  private val REQUEST_LABEL = "message/bhttp request".toByteArray(Charsets.US_ASCII)
  private val RESPONSE_LABEL = "message/bhttp response".toByteArray(Charsets.US_ASCII)

  private val random = SecureRandom()

  // ---- the HPKE suite: DHKEM(X25519) / HKDF-SHA256 / AES-128-GCM ----

  private fun hpke() = HPKE(
    HPKE.mode_base,
    HPKE.kem_X25519_SHA256,
    HPKE.kdf_HKDF_SHA256,
    HPKE.aead_AES_GCM128,
  )

  /**
   * Parsed key config: the key id read unsigned as 0..255 and the 32-byte X25519 public key copied
   * out of the encoding.
   */
  class KeyConfig(val keyId: Int, val publicKey: ByteArray)

  /**
   * Big-endian two bytes keeping only the low 16 bits of n; higher bits are dropped.
   */
  private fun u16(n: Int) = byteArrayOf((n ushr 8).toByte(), n.toByte())

  /**
   * Reads an unsigned big-endian 16-bit value at i and i+1; callers check the array length first,
   * otherwise indexing throws.
   */
  private fun u16At(bytes: ByteArray, i: Int) =
    ((bytes[i].toInt() and 255) shl 8) or (bytes[i + 1].toInt() and 255)

  // One supported suite only.
  fun encodeKeyConfig(keyId: Int, publicKey: ByteArray): ByteArray {
    require(keyId in 0..255) { "invalid key id" }
    require(publicKey.size == 32) { "invalid public key" }
    // Key id (1) + KEM id (2) + key (32) + suite-list length 4 (2) + KDF id (2) + AEAD id (2)
    // gives 41 bytes, the shortest form parseKeyConfig accepts.
    return byteArrayOf(keyId.toByte()) + u16(KEM_X25519_HKDF_SHA256) + publicKey +
      u16(4) + u16(KDF_HKDF_SHA256) + u16(AEAD_AES_128_GCM)
  }

  // Strict: unknown KEM, trailing bytes, and empty suite lists are rejected.
  fun parseKeyConfig(bytes: ByteArray): KeyConfig {
    // 41 bytes is one suite's size and keeps the reads at offsets 1 and 35 in range.
    require(bytes.size >= 41) { "key config too short" }
    require(u16At(bytes, 1) == KEM_X25519_HKDF_SHA256) { "unsupported kem" }
    val suites = u16At(bytes, 35)
    // The suite-list length at offset 35 must be a non-zero multiple of 4 covering every remaining
    // byte; with one suite it is 4 and the size is 37 + 4 = 41.
    require(suites != 0 && suites % 4 == 0 && bytes.size == 37 + suites) {
      "invalid key config"
    }
    // Walks each 4-byte (KDF, AEAD) entry and accepts if any matches the supported pair; other
    // entries are ignored.
    val supported = (37 until bytes.size step 4).any {
      u16At(bytes, it) == KDF_HKDF_SHA256 && u16At(bytes, it + 2) == AEAD_AES_128_GCM
    }
    require(supported) { "no supported suite" }
    return KeyConfig(bytes[0].toInt() and 255, bytes.copyOfRange(3, 35))
  }

  /**
   * This 7-byte header travels in front of enc and is also bound into the HPKE info, so the
   * gateway rebuilds the info from the header it receives.
   */
  private fun requestHeader(keyId: Int) =
    byteArrayOf(keyId.toByte()) + u16(KEM_X25519_HKDF_SHA256) +
      u16(KDF_HKDF_SHA256) + u16(AEAD_AES_128_GCM)

  // info = "message/bhttp request" 0x00 header.
  private fun requestInfo(header: ByteArray) = REQUEST_LABEL + byteArrayOf(0) + header

  /**
   * bytes is header + enc + ciphertext to send; the secret and enc stay private and only serve to
   * open the matching response.
   */
  class Encapsulated internal constructor(
    val bytes: ByteArray,
    private val secret: ByteArray,
    private val enc: ByteArray,
  ) {
    fun openResponse(encapsulatedResponse: ByteArray): ByteArray =
      LoftHop.openResponse(secret, enc, encapsulatedResponse)

    // Returns a copy of the exporter secret.
    internal fun exportedSecret(): ByteArray = secret.clone()
  }

  // Seals the request to the gateway's key and exports the response secret
  // under RESPONSE_LABEL; `ephemeral` pins the sender's key pair.
  fun encapsulateRequest(
    keyConfig: ByteArray,
    request: ByteArray,
    ephemeral: Pair<ByteArray, ByteArray>? = null,
  ): Encapsulated {
    val config = parseKeyConfig(keyConfig)
    val header = requestHeader(config.keyId)
    val suite = hpke()
    val recipient = suite.deserializePublicKey(config.publicKey)
    // Without a pair HPKE makes a fresh sender key; a pair, private key first then public key as
    // the gateway passes its own, makes enc and output repeatable.
    val sender = if (ephemeral == null) {
      suite.setupBaseS(recipient, requestInfo(header))
    } else {
      suite.setupBaseS(
        recipient, requestInfo(header),
        suite.deserializePrivateKey(ephemeral.first, ephemeral.second),
      )
    }
    val enc = sender.encapsulation
    // Sealed with empty associated data; the ciphertext is the request plus a 16-byte tag.
    val ciphertext = sender.seal(ByteArray(0), request)
    // Exports NK = 16 bytes under the response label; Gateway.decapsulate uses the same label and
    // length, so both ends hold the same secret.
    val secret = sender.export(RESPONSE_LABEL, NK)
    return Encapsulated(header + enc + ciphertext, secret, enc)
  }

  // ---- response AEAD: salt = enc + response_nonce -----

  private fun responseKey(
    secret: ByteArray, enc: ByteArray, nonce: ByteArray,
    label: String, length: Int,
  ): ByteArray {
    val hkdf = HKDFBytesGenerator(SHA256Digest())
    // HKDF-SHA256 with the exported secret as input key, enc + nonce as salt (32 + 16 = 48 bytes)
    // and the label as info.
    hkdf.init(HKDFParameters(secret, enc + nonce, label.toByteArray(Charsets.US_ASCII)))
    return ByteArray(length).also { hkdf.generateBytes(it, 0, it.size) }
  }

  private fun gcm(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(NT * 8, iv))
    }

  // Gateway side: response = nonce16 + AES-128-GCM(key, nonce) (ct+tag).
  fun encapsulateResponse(
    secret: ByteArray, enc: ByteArray, response: ByteArray,
    nonce: ByteArray = ByteArray(RESPONSE_NONCE).also { random.nextBytes(it) },
  ): ByteArray {
    // Key and IV both derive from the nonce, so the same secret, enc and nonce always give the
    // same key and IV; the default draws a fresh random nonce each call.
    require(nonce.size == RESPONSE_NONCE) { "invalid response nonce" }
    // Two HKDF runs over the same salt differ only in info: "key" yields 16 bytes, "nonce" yields
    // the 12-byte IV.
    val cipher = gcm(
      Cipher.ENCRYPT_MODE,
      responseKey(secret, enc, nonce, "key", NK),
      responseKey(secret, enc, nonce, "nonce", NN),
    )
    // A 10-byte response becomes 16 nonce + 10 ciphertext + 16 tag = 42 bytes.
    return nonce + cipher.doFinal(response)
  }

  fun openResponse(secret: ByteArray, enc: ByteArray, encapsulatedResponse: ByteArray): ByteArray {
    // 32 bytes is the minimum: the nonce plus a tag over an empty body.
    require(encapsulatedResponse.size >= RESPONSE_NONCE + NT) { "response too short" }
    val nonce = encapsulatedResponse.copyOfRange(0, RESPONSE_NONCE)
    val cipher = gcm(
      Cipher.DECRYPT_MODE,
      responseKey(secret, enc, nonce, "key", NK),
      responseKey(secret, enc, nonce, "nonce", NN),
    )
    // Decrypts only the bytes after the nonce; a failed tag check, such as a secret or enc from
    // another request, makes doFinal throw.
    return cipher.doFinal(encapsulatedResponse, RESPONSE_NONCE, encapsulatedResponse.size - RESPONSE_NONCE)
  }

  fun encodeVarint(n: Long): ByteArray {
    // Values must fit in 62 bits because the top two bits of the first byte encode the length 1,
    // 2, 4 or 8.
    require(n >= 0 && n < 1L shl 62) { "invalid varint" }
    return when {
      n < 64 -> byteArrayOf(n.toByte())
      // 300 encodes as 0x41 0x2C: 0x40 or (300 >> 8 = 1), then 300 & 0xFF = 0x2C.
      n < 16384 -> byteArrayOf((0x40 or (n ushr 8).toInt()).toByte(), n.toByte())
      n < 1073741824 -> byteArrayOf(
        (0x80 or (n ushr 24).toInt()).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
      )
      else -> ByteArray(8) { (n ushr (56 - 8 * it)).toByte() }.also { it[0] = (it[0].toInt() or 0xC0).toByte() }
    }
  }

  private fun ByteArrayOutputStream.lp(bytes: ByteArray) { write(encodeVarint(bytes.size.toLong())); write(bytes) }
  /**
   * Java's ISO-8859-1 encoder writes '?' for characters outside that set.
   */
  private fun ByteArrayOutputStream.lp(text: String) = lp(text.toByteArray(Charsets.ISO_8859_1))

  // BinaryHTTP (RFC 9292) known-length codec.

  class HttpRequest(
    val method: String,
    val scheme: String = "https",
    val authority: String = "",
    val path: String,
    val headers: List<Pair<String, String>> = emptyList(),
    val body: ByteArray = ByteArray(0),
  )

  class HttpResponse(
    val status: Int,
    val headers: List<Pair<String, String>> = emptyList(),
    val body: ByteArray = ByteArray(0),
  ) {
    // Exact, case-sensitive match on the first header; fieldSection writes names lowercased, so
    // look up lowercase names.
    fun header(name: String) = headers.firstOrNull { it.first == name }?.second
  }

  /**
   * Buffers the section because its total byte length must precede it; names are lowercased,
   * values kept as given.
   */
  private fun ByteArrayOutputStream.fieldSection(fields: List<Pair<String, String>>) {
    val section = ByteArrayOutputStream()
    fields.forEach { (name, value) ->
      section.lp(name.lowercase())
      section.lp(value)
    }
    lp(section.toByteArray())
  }

  /**
   * Known-length layout: framing, method, scheme, authority, path, header section, body, empty
   * trailer, with no padding.
   */
  fun encodeRequest(r: HttpRequest): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(encodeVarint(0)) // known-length request framing
    out.lp(r.method)
    out.lp(r.scheme)
    out.lp(r.authority)
    out.lp(r.path)
    out.fieldSection(r.headers)
    out.lp(r.body)
    out.write(encodeVarint(0)) // empty trailer section
    return out.toByteArray()
  }

  // Small bounded reader shared by both decoders.
  private class Reader(private val data: ByteArray) {
    /**
     * Every read checks pos against data.size and throws IllegalArgumentException instead of
     * running past the end.
     */
    var pos = 0
    private fun byte(): Int {
      if (pos >= data.size) throw IllegalArgumentException("truncated")
      return data[pos++].toInt() and 255
    }
    fun varint(): Long {
      val first = byte()
      // Top two bits of the first byte pick the total length 1, 2, 4 or 8; 0x41 0x2C gives length
      // 2 and value (1 shl 8) or 0x2C = 300.
      val length = 1 shl (first ushr 6)
      // pos already points past the first byte, so length - 1 more bytes must remain.
      if (pos + length - 1 > data.size) throw IllegalArgumentException("truncated")
      var value = (first and 0x3F).toLong()
      repeat(length - 1) { value = (value shl 8) or byte().toLong() }
      return value
    }
    fun bytes(n: Long): ByteArray {
      // The bound check runs in Long, so a huge varint cannot overflow it.
      if (n < 0 || pos + n > data.size) throw IllegalArgumentException("truncated")
      return data.copyOfRange(pos, pos + n.toInt()).also { pos += n.toInt() }
    }
    fun lengthPrefixed(): ByteArray = bytes(varint())
    fun text() = String(lengthPrefixed(), Charsets.ISO_8859_1)
    val done get() = pos >= data.size
    // Field section, or empty at the end of the data.
    fun fields(): List<Pair<String, String>> {
      // Returning empty at end of data lets a message end before an optional section without
      // failing as truncated.
      if (done) return emptyList()
      // A sub-reader over the section keeps names and values from reading past its declared
      // length.
      val section = Reader(lengthPrefixed())
      val fields = ArrayList<Pair<String, String>>()
      while (!section.done) {
        val name = section.text()
        val value = section.text()
        if (!FIELD_NAME.matches(name)) throw IllegalArgumentException("invalid field name")
        fields.add(name to value)
      }
      return fields
    }
    // The content region: a length-prefixed body, or empty at the end of the data.
    fun content(): ByteArray = if (done) ByteArray(0) else lengthPrefixed()
    // After the content: an optional (ignored) trailer section must be
    // followed by nothing but zero padding.
    fun rest() {
      // Consumes a trailer section if present, then requires each remaining byte to be zero.
      fields()
      while (!done) if (byte() != 0) throw IllegalArgumentException("invalid padding")
    }
  }

  private val FIELD_NAME = Regex("")

  fun decodeRequest(bytes: ByteArray): HttpRequest {
    val r = Reader(bytes)
    // Only framing indicator 0 is accepted; any other value throws.
    if (r.varint() != 0L) throw IllegalArgumentException("not a known-length request")
    val method = r.text()
    val scheme = r.text()
    val authority = r.text()
    val path = r.text()
    // Headers, body and trailer may each be cut off at the end of the data and then decode as
    // empty.
    val headers = r.fields()
    val body = r.content()
    r.rest()
    return HttpRequest(method, scheme, authority, path, headers, body)
  }

  fun encodeResponse(r: HttpResponse): ByteArray {
    // Only final statuses are written, so no informational response is ever encoded.
    require(r.status in 200..599) { "invalid status" }
    val out = ByteArrayOutputStream()
    out.write(encodeVarint(1))
    out.write(encodeVarint(r.status.toLong()))
    out.fieldSection(r.headers)
    out.lp(r.body)
    out.write(encodeVarint(0)) // empty trailer section
    return out.toByteArray()
  }

  fun decodeResponse(bytes: ByteArray): HttpResponse {
    val r = Reader(bytes)
    if (r.varint() != 1L) throw IllegalArgumentException("not a known-length response")
    var status = r.varint()
    // Each 1xx status carries its own field section, read and dropped; 103, fields, 200 leaves
    // status 200.
    while (status in 100..199) { r.fields(); status = r.varint() } // skip informational
    if (status !in 200..599) throw IllegalArgumentException("invalid status")
    val headers = r.fields()
    val body = r.content()
    r.rest()
    return HttpResponse(status.toInt(), headers, body)
  }

  // ---- relay routing policy -------------

  // Which method and path (including the query string) may pass through
  // the hop.
  fun routeAllowed(method: String, path: String): Boolean {
    // Only the first '?' splits the path; a trailing '?' gives an empty but non-null query, which
    // fails every noQuery route.
    val q = path.indexOf('?')
    val pathname = if (q < 0) path else path.substring(0, q)
    val query = if (q < 0) null else path.substring(q + 1)
    val noQuery = query == null
    when {
      // POST and PUT share the recipient pattern, DELETE takes a message id, and none accept a
      // query string.
      method == "POST" && MESSAGE_TO.matches(pathname) -> return noQuery
      method == "PUT" && MESSAGE_TO.matches(pathname) -> return noQuery
      method == "DELETE" && MESSAGE_ID.matches(pathname) -> return noQuery
      method == "GET" && KEYS.matches(pathname) -> return noQuery
      // The only route that takes a query: each pair needs a known key with an accepted value, and
      // one unknown key rejects the path.
      method == "GET" && pathname == "/v1/messages" -> {
        if (query == null) return true
        return query.split(*charArrayOf()).filter { it.isNotEmpty() }.all { pair ->
          val key = pair.substringBefore('=')
          // A pair without '=' gets an empty value, so a bare "sealed" is rejected.
          val value = pair.substringAfter('=', "")
          when (key) {
            "sealed" -> value == "1"
            "limit" -> LIMIT.matches(value)
            "devices" -> value == "1"
            else -> false
          }
        }
      }
      else -> return false
    }
  }

  /**
   * Anchored: 32 lowercase hex characters for recipients, 22 URL-safe Base64 characters for ids,
   * no extra segments.
   */
  private val MESSAGE_TO = Regex("^/v1/messages/[0-9a-f]{32}$")
  private val MESSAGE_ID = Regex("^/v1/messages/[A-Za-z0-9_-]{22}$")
  private val KEYS = Regex("")
  private val LIMIT = Regex("")

  // ---- the gateway side ---

  class Gateway(val keyId: Int, privateKey: ByteArray) {
    // Copies the private key, so later changes to the caller's array leave this gateway unchanged;
    // public key and config derive once from it.
    private val secretKey = privateKey.copyOf()
    val publicKey: ByteArray = X25519PrivateKeyParameters(secretKey, 0).generatePublicKey().encoded
    val keyConfig: ByteArray = encodeKeyConfig(keyId, publicKey)

    class Opened internal constructor(
      val request: ByteArray,
      internal val secret: ByteArray,
      internal val enc: ByteArray,
    ) {
      // Without a nonce a fresh random one is drawn; a given nonce must be 16 bytes.
      fun respond(response: ByteArray, nonce: ByteArray? = null): ByteArray =
        if (nonce == null) encapsulateResponse(secret, enc, response)
        else encapsulateResponse(secret, enc, response, nonce)
    }

    fun decapsulate(encapsulated: ByteArray): Opened {
      // 7 header + 32 enc + 16 tag = 55 bytes is the shortest request, an empty sealed body.
      require(encapsulated.size >= REQUEST_HEADER + NENC + NT) { "request too short" }
      // Key id and suite are checked before any HPKE work, so they fail with
      // IllegalArgumentException rather than a decryption error.
      require(encapsulated[0].toInt() and 255 == keyId) { "unknown key id" }
      require(u16At(encapsulated, 1) == KEM_X25519_HKDF_SHA256 &&
        u16At(encapsulated, 3) == KDF_HKDF_SHA256 &&
        u16At(encapsulated, 5) == AEAD_AES_128_GCM) { "unsupported suite" }
      // The received header becomes the HPKE info, so altering it in transit makes the open fail.
      val header = encapsulated.copyOfRange(0, REQUEST_HEADER)
      val enc = encapsulated.copyOfRange(REQUEST_HEADER, REQUEST_HEADER + NENC)
      val suite = hpke()
      val context = suite.setupBaseR(
        enc,
        suite.deserializePrivateKey(secretKey, publicKey),
        requestInfo(header),
      )
      // Opens with empty associated data as the client sealed; a wrong key or damaged ciphertext
      // makes open throw.
      val request = context.open(
        ByteArray(0),
        encapsulated.copyOfRange(REQUEST_HEADER + NENC, encapsulated.size),
      )
      // Exports the same 16-byte secret as the client and keeps enc, both needed for the response
      // key.
      return Opened(request, context.export(RESPONSE_LABEL, NK), enc)
    }
  }

  private const val NENC = 32 // X25519 encapsulated key size
  private const val NK = 16 // AES-128 key
  private const val NN = 12 // GCM nonce
  private const val NT = 16 // GCM tag
  /**
   * Key id (1) plus KEM, KDF and AEAD ids (2 each) = 7.
   */
  private const val REQUEST_HEADER = 7

  // ---- signed gateway config and relay list -------

  class GatewayConfig(
    val cell: String,
    val keyConfigText: String,
    val keyConfig: ByteArray,
    val issuedAt: Long,
    val expiresAt: Long,
    val signature: ByteArray,
  )

  private val B64URL = Regex("")
  private val CELL_ID = Regex("")

  private fun unb64(text: String) =
    Base64.getUrlDecoder().decode(text.trimEnd(*charArrayOf()))

  // Parse a gateway config; null for anything malformed.
  fun parseConfig(json: JSONObject?): GatewayConfig? { return try {
    if (json == null) null else {
      // Each field needs its expected JSON type; a wrong type or failed pattern returns null from
      // the whole function.
      val cell = (json.opt("cell") as? String)?.takeIf { CELL_ID.matches(it) } ?: return null
      val keyConfigText = (json.opt("keyConfig") as? String)
        ?.takeIf { it.length in 40..400 && B64URL.matches(it) } ?: return null
      val issuedAt = (json.opt("issuedAt") as? Number)?.toLong() ?: return null
      val expiresAt = (json.opt("expiresAt") as? Number)?.toLong() ?: return null
      val signatureText = (json.opt("signature") as? String)
        ?.takeIf { B64URL.matches(it) } ?: return null
      val signature = unb64(signatureText)
      // Ed25519 signatures are 64 bytes; any other decoded length rejects the config.
      if (signature.size != 64) null
      else {
        val keyConfig = unb64(keyConfigText)
        parseKeyConfig(keyConfig) // strict shape check; throws → null below
        // expiresAt equal to issuedAt is rejected, so the window is never empty.
        if (issuedAt <= 0 || expiresAt <= issuedAt) return null
        GatewayConfig(cell, keyConfigText, keyConfig, issuedAt, expiresAt, signature)
      }
    }
  } catch (e: Throwable) {
    // Any exception, including Base64 and parseKeyConfig errors, yields null.
    null
  } }

  /**
   * Five lines joined by "\n" with no trailing newline; the key config appears as received text,
   * so the signature covers those exact characters.
   */
  fun configStatement(c: GatewayConfig): String = listOf(
    CONFIG_STATEMENT, c.keyConfigText, c.issuedAt.toString(), c.expiresAt.toString(), c.cell,
  ).joinToString("\n")

  // True only for an unexpired config of homeCell whose statement is signed
  // by the cell's Ed25519 key.
  fun configTrusted(
    config: GatewayConfig, homeCell: String, cellPublicKeySpki: String?, now: Long,
  ): Boolean {
    // With now = 1000000, issuedAt 1250000 passes the skew test and 1300001 fails; now equal to
    // expiresAt already counts as expired.
    if (config.cell != homeCell || now >= config.expiresAt || config.issuedAt > now + SKEW_MS) {
      return false
    }
    // A null result from CellFailover.rawEd25519 makes the config untrusted.
    val raw = CellFailover.rawEd25519(cellPublicKeySpki) ?: return false
    return try {
      val statement = configStatement(config).toByteArray(Charsets.UTF_8)
      Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(raw, 0))
        update(statement, 0, statement.size)
        verifySignature(config.signature)
      }
    } catch (e: Throwable) {
      // Any key or verification exception counts as untrusted.
      false
    }
  }

  class Relay(val cell: String, val code: String?, val url: String)
  class Relays(val gateway: String, val relays: List<Relay>, val enough: Boolean) {
    val count get() = relays.size
  }

  // Parse a relay list: at most 200 entries, relay cells other than the
  // gateway and distinct, URLs without credentials, query or fragment;
  // `enough` needs at least MIN_RELAYS of them.
  fun parseRelays(json: JSONObject?): Relays? {
    if (json == null) return null
    val gateway = (json.opt("gateway") as? String)?.takeIf { CELL_ID.matches(it) } ?: return null
    // A missing relays array gives an empty list, so the result is non-null with enough false.
    val array = json.optJSONArray("relays") ?: JSONArray()
    val relays = ArrayList<Relay>()
    // Only the first 200 positions are examined; bad entries are skipped, not replaced.
    for (i in 0 until minOf(array.length(), 200)) {
      val entry = array.optJSONObject(i) ?: continue
      val cell = (entry.opt("cell") as? String)?.takeIf { CELL_ID.matches(it) && it != gateway } ?: continue
      val url = (entry.opt("url") as? String)?.trimEnd(*charArrayOf())?.takeIf { relayUrlOk(it) } ?: continue
      // code is kept only at 1 to 8 characters, otherwise null.
      relays.add(Relay(cell, (entry.opt("code") as? String)?.takeIf { it.length in 1..8 }, url))
    }
    // distinctBy keeps the first relay seen for each cell.
    val distinct = relays.distinctBy { it.cell }
    // The JSON flag, default true, can only lower enough: three entries with two sharing a cell
    // leave two relays, enough unless the flag is false.
    val enough = distinct.size >= MIN_RELAYS && json.optBoolean("enough", true)
    return Relays(gateway, distinct, enough)
  }

  /**
   * Needs https, or http when the loopback test passes, plus a host and no query, fragment or user
   * info; a URI syntax error gives false.
   */
  private fun relayUrlOk(url: String): Boolean = try {
    val uri = URI(url)
    val loopback = uri.host == "" || uri.host == "localhost" // plain http only for these hosts
    (uri.scheme == "https" || (uri.scheme == "http" && loopback)) &&
      uri.host != null && uri.rawQuery == null && uri.rawFragment == null &&
      uri.userInfo == null
  } catch (e: Throwable) {
    false
  }
}
