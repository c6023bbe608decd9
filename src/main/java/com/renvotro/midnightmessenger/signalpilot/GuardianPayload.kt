/*
 * Defines the guardian recovery messages as one sealed type whose nine subclasses check every
 * field in their constructors, so any instance that exists already meets the id, shape, scheme and
 * share-size rules. Encoding goes through the private encodeJson, which writes the version, sentAt
 * and a kind tag, then the fields of that kind. encode returns those bytes as they are, while
 * encodePadded adds a filler field to reach a multiple of PAD_BUCKET. decode reverses the path: it
 * screens version, kind and a groupId key, rebuilds the subclass through the same validating
 * constructors, and turns JSON and IllegalArgumentException failures into null.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * The guardian recovery protocol payloads: one member's recovery state is
 * split into shares held by a few guardians, a threshold of which can be
 * released back to a recovering device.
 *
 * ONE payload class, nine kinds: `guardian_invite` / `guardian_accept` /
 * `guardian_decline` (set negotiation), `guardian_share` / `guardian_revoke`
 * (share delivery and set drop), `guardian_release_request` /
 * `guardian_release_cancel` / `guardian_release` / `guardian_release_notice`
 * (the recovery request, its cancellation, the released share and the
 * request's lifecycle notice).
 *
 * Wire form is JSON, versioned by `"v"`. Byte values (`share`) are base64url
 * (no padding) inside the JSON. [encodePadded] pads to the [PAD_BUCKET]
 * granularity; decoding ignores the padding field.
 */
sealed interface GuardianPayload {

    /**
     * Every kind carries sentAt and encodeJson always writes it, but no constructor range-checks
     * it, so any Long, including zero or a negative value, round-trips unchanged.
     */
    val sentAt: Long

    /** An invitation to join a guardian set. */
    class Invite(
        val setId: String,
        val threshold: Int,
        val count: Int,
        val note: String?,
        override val sentAt: Long,
    ) : GuardianPayload {
        /**
         * Checks run in order and the first broken rule throws IllegalArgumentException, which
         * decode maps to null; the note limit counts UTF-16 chars, and a null note is left out of
         * the JSON by putOpt.
         */
        init {
            requireSet(setId)
            requireShape(threshold, count)
            require(note == null || note.length <= MAX_NOTE) { "note too long" }
        }
    }

    /** Guardian consent to a set. */
    class Accept(
        val setId: String,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireSet(setId)
        }
    }

    /** Guardian decline of a set. */
    class Decline(
        val setId: String,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireSet(setId)
        }
    }

    /** One guardian's share of a set. */
    class Share(
        val setId: String,
        val scheme: String,
        val schemeVersion: Int,
        val index: Int,
        val threshold: Int,
        val count: Int,
        val share: ByteArray,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireSet(setId)
            requireScheme(scheme, schemeVersion)
            requireShape(threshold, count)
            // Indices are 1-based and bounded by count: with count 5, indices 1 to 5 pass while 0
            // and 6 fail; requireShape runs first, so count is already within 3..5 here.
            require(index in 1..count) { "bad index" }
            requireShareBytes(share)
        }
    }

    /** User-initiated drop of the set. */
    class Revoke(
        val setId: String,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireSet(setId)
        }
    }

    /** A recovery request; the set id is optional. */
    class ReleaseRequest(
        val requestId: String,
        val setId: String?,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireId(requestId)
            // The set id is checked only when present; putOpt leaves a null id out of the JSON,
            // and decode reads a missing key back as null.
            if (setId != null) requireSet(setId)
        }
    }

    /** Cancels a pending recovery request. */
    class ReleaseCancel(
        val requestId: String,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireId(requestId)
        }
    }

    /** A held share released to the requesting device. */
    class Release(
        val requestId: String,
        val setId: String,
        val scheme: String,
        val schemeVersion: Int,
        val index: Int,
        val threshold: Int,
        val count: Int,
        val share: ByteArray,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireId(requestId)
            requireSet(setId)
            requireScheme(scheme, schemeVersion)
            requireShape(threshold, count)
            // Carries the same share fields and checks as Share, plus the request id that ties the
            // released share to a pending ReleaseRequest.
            require(index in 1..count) { "bad index" }
            requireShareBytes(share)
        }
    }

    /** A lifecycle notice for a recovery request. */
    class ReleaseNotice(
        val requestId: String,
        val setId: String,
        val stage: ReleaseStage,
        val newDevice: Boolean,
        val releaseAfter: Long?,
        override val sentAt: Long,
    ) : GuardianPayload {
        init {
            requireId(requestId)
            requireSet(setId)
            // An absent releaseAfter stays null and is omitted on the wire; a present value must
            // be positive, so 0 is rejected.
            require(releaseAfter == null || releaseAfter > 0L) { "bad releaseAfter" }
        }
    }

    /** Encodes then pads to the [PAD_BUCKET] granularity. */
    fun encodePadded(): ByteArray {
        // encodeJson builds a new object on each call, so the pad key added below never reaches
        // encode or later calls.
        val json = encodeJson()
        val base = json.toString().toByteArray(Charsets.UTF_8)
        // Round up to the next bucket, always leaving >= 9 bytes of filler.
        val target = ((base.size + 8) / PAD_BUCKET + 1) * PAD_BUCKET
        // Adding the pad entry costs 9 bytes beyond its zeros (comma, quoted key, colon and two
        // quotes), so the zero count is whatever remains of the gap: 2048 - 100 - 9 = 1939 for a
        // 100-byte base.
        json.put("pad", "0".repeat(target - base.size - 9))
        val out = json.toString().toByteArray(Charsets.UTF_8)
        // The byte count is the same wherever JSONObject places the pad key. This check fails with
        // IllegalStateException if the serialized length ever differs from the computed target.
        check(out.size == target) { "padding mismatch" }
        // The limit is applied to the padded size, so a base that fits under 64 KiB can still be
        // rejected once it is rounded up to the next bucket.
        if (out.size > MAX_BYTES) throw IllegalArgumentException("payload too large")
        return out
    }

    /** The unpadded encoding. */
    fun encode(): ByteArray {
        // No pad key is written here. Because decode ignores unknown keys such as pad, padded and
        // unpadded bytes decode to the same payload.
        val bytes = encodeJson().toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_BYTES) throw IllegalArgumentException("payload too large")
        return bytes
    }

    private fun encodeJson(): JSONObject {
        val obj = JSONObject()
            .put("v", VERSION)
            .put("sentAt", sentAt)
        // The when covers each subclass of the sealed interface. A new kind needs a branch here, a
        // KIND constant, an entry in KINDS and a decode branch.
        when (this) {
            is Invite -> obj.put("kind", KIND_INVITE)
                .put("setId", setId)
                .put("threshold", threshold)
                .put("count", count)
                .putOpt("note", note)
            is Accept -> obj.put("kind", KIND_ACCEPT).put("setId", setId)
            is Decline -> obj.put("kind", KIND_DECLINE).put("setId", setId)
            is Share -> obj.put("kind", KIND_SHARE)
                .put("setId", setId)
                .put("scheme", scheme)
                .put("schemeV", schemeVersion)
                .put("index", index)
                .put("threshold", threshold)
                .put("count", count)
                .put("share", toBase64(share))
            is Revoke -> obj.put("kind", KIND_REVOKE).put("setId", setId)
            is ReleaseRequest -> obj.put("kind", KIND_RELEASE_REQUEST)
                .put("requestId", requestId)
                .putOpt("setId", setId)
            is ReleaseCancel -> obj.put("kind", KIND_RELEASE_CANCEL)
                .put("requestId", requestId)
            is Release -> obj.put("kind", KIND_RELEASE)
                .put("requestId", requestId)
                .put("setId", setId)
                .put("scheme", scheme)
                .put("schemeV", schemeVersion)
                .put("index", index)
                .put("threshold", threshold)
                .put("count", count)
                .put("share", toBase64(share))
            is ReleaseNotice -> obj.put("kind", KIND_RELEASE_NOTICE)
                .put("requestId", requestId)
                .put("setId", setId)
                .put("stage", stage.name.lowercase())
                .put("newDevice", newDevice)
                .putOpt("releaseAfter", releaseAfter)
        }
        return obj
    }

    companion object {
        const val VERSION = 1

        const val KIND_INVITE = "guardian_invite"
        const val KIND_ACCEPT = "guardian_accept"
        const val KIND_DECLINE = "guardian_decline"
        const val KIND_SHARE = "guardian_share"
        const val KIND_REVOKE = "guardian_revoke"
        const val KIND_RELEASE_REQUEST = "guardian_release_request"
        const val KIND_RELEASE = "guardian_release"
        const val KIND_RELEASE_CANCEL = "guardian_release_cancel"
        const val KIND_RELEASE_NOTICE = "guardian_release_notice"

        /**
         * decode checks the incoming kind against this set before dispatching, so a kind that is
         * missing here is dropped as null even if it has a decode branch.
         */
        val KINDS = setOf(
            KIND_INVITE, KIND_ACCEPT, KIND_DECLINE, KIND_SHARE, KIND_RELEASE_REQUEST,
            KIND_RELEASE_CANCEL, KIND_RELEASE, KIND_REVOKE, KIND_RELEASE_NOTICE,
        )

        /**
         * Caps the size of both encodings, including padding; encode and encodePadded throw
         * IllegalArgumentException above it.
         */
        private const val MAX_BYTES = 64 * 1024
        const val MAX_NOTE = 140

        /** Padding granularity of [encodePadded]. */
        const val PAD_BUCKET = 2048

        /** Upper bound on a share's byte length. */
        const val MAX_SHARE_BYTES = 1024

        /**
         * requireShape uses these three bounds: count 3..5 and threshold from 2 up to count. The
         * default 3 of 5 falls inside them.
         */
        const val MIN_GUARDIANS = 3
        const val MAX_GUARDIANS = 5
        const val MIN_THRESHOLD = 2
        // Default shape: 3 of 5 guardians.
        const val DEFAULT_THRESHOLD = 3
        const val DEFAULT_COUNT = 5

        /**
         * Set ids and request ids share one pattern; newId produces exactly this form, since 16
         * random bytes encode to 22 base64url chars without padding.
         */
        private val ID = Regex("^[A-Za-z0-9_-]{22}$")

        fun requireSet(id: String) {
            require(ID.matches(id)) { "bad set id" }
        }

        fun requireId(id: String) {
            require(ID.matches(id)) { "bad request id" }
        }

        private fun requireScheme(scheme: String, schemeVersion: Int) {
            // Scheme version must be 1..1000, and scheme must be 1 to 32 chars of lowercase
            // letters, digits or hyphens.
            require(SCHEME.matches(scheme) && schemeVersion in 1..1000) { "bad scheme" }
        }

        private fun requireShareBytes(share: ByteArray) {
            // An empty share is rejected as firmly as an oversize one. 1024 bytes is the largest
            // accepted.
            require(share.isNotEmpty() && share.size <= MAX_SHARE_BYTES) {
                "bad share size"
            }
        }

        // Scheme names are lowercase slugs.
        private val SCHEME = Regex("^[a-z0-9-]{1,32}$")

        /** Validates a threshold-of-count guardian shape. */
        fun requireShape(threshold: Int, count: Int) {
            // Examples: 3 of 5 and 2 of 3 pass; 2 of 2 fails because count is below 3, and 4 of 3
            // fails because threshold exceeds count.
            require(count in MIN_GUARDIANS..MAX_GUARDIANS && threshold in MIN_THRESHOLD..count) {
                "threshold must be 2..n of 3..5 guardians"
            }
        }

        /** A fresh set/request id: 16 random bytes, base64url without padding. */
        fun newId(random: SecureRandom = SecureRandom()): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                ByteArray(16).also(random::nextBytes),
            )

        /** Decode wire bytes. `null` on anything malformed. */
        fun decode(bytes: ByteArray): GuardianPayload? = try {
            // Bytes are read as UTF-8. Text that is not a JSON object makes the constructor throw
            // JSONException, which is caught below.
            val obj = JSONObject(String(bytes, Charsets.UTF_8))
            val kind = obj.optString("kind")
            // A missing "v" reads as -1 and fails the version test. Any frame carrying a groupId
            // key is dropped whatever its kind.
            if (obj.optInt("v", -1) != VERSION ||
                kind !in KINDS ||
                obj.has("groupId") // group frames are rejected
            ) {
                null
            } else when (kind) {
                // Required keys are read with get*, so a missing field throws JSONException. The
                // optional note is read only when its key is present.
                KIND_INVITE -> Invite(
                    setId = obj.getString("setId"),
                    threshold = obj.getInt("threshold"),
                    count = obj.getInt("count"),
                    note = if (obj.has("note")) obj.getString("note") else null,
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_ACCEPT -> Accept(
                    setId = obj.getString("setId"),
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_DECLINE -> Decline(
                    setId = obj.getString("setId"),
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_SHARE -> Share(
                    setId = obj.getString("setId"),
                    scheme = obj.getString("scheme"),
                    schemeVersion = obj.getInt("schemeV"),
                    index = obj.getInt("index"),
                    threshold = obj.getInt("threshold"),
                    count = obj.getInt("count"),
                    share = fromBase64(obj.getString("share")),
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_REVOKE -> Revoke(obj.getString("setId"), obj.getLong("sentAt"))
                KIND_RELEASE_REQUEST -> ReleaseRequest(
                    requestId = obj.getString("requestId"),
                    setId = if (obj.has("setId")) obj.getString("setId") else null,
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_RELEASE -> Release(
                    requestId = obj.getString("requestId"),
                    setId = obj.getString("setId"),
                    scheme = obj.getString("scheme"),
                    schemeVersion = obj.getInt("schemeV"),
                    index = obj.getInt("index"),
                    threshold = obj.getInt("threshold"),
                    count = obj.getInt("count"),
                    share = fromBase64(obj.getString("share")),
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_RELEASE_CANCEL -> ReleaseCancel(
                    requestId = obj.getString("requestId"),
                    sentAt = obj.getLong("sentAt"),
                )
                KIND_RELEASE_NOTICE -> {
                    // The stage is matched against each ReleaseStage name in lowercase, the form
                    // encodeJson writes; an unknown name throws, and decode returns null.
                    val stageName = obj.getString("stage")
                    ReleaseNotice(
                        requestId = obj.getString("requestId"),
                        setId = obj.getString("setId"),
                        stage = ReleaseStage.entries.firstOrNull { it.name.lowercase() == stageName }
                            ?: throw IllegalArgumentException("bad stage"),
                        newDevice = obj.getBoolean("newDevice"),
                        releaseAfter = if (obj.has("releaseAfter")) {
                            // Read only when the key exists, mirroring the putOpt in encodeJson;
                            // the constructor still rejects a value of zero or less.
                            obj.getLong("releaseAfter")
                        } else {
                            null
                        },
                        sentAt = obj.getLong("sentAt"),
                    )
                }
                else -> null
            }
        } catch (_: JSONException) {
            null
        } catch (_: IllegalArgumentException) {
            // Constructor require failures also land here, so a frame with a bad id, shape, scheme
            // or share size decodes to null instead of throwing.
            null // Base64 decode failures and shape violations land here
        }

        private fun toBase64(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun fromBase64(text: String): ByteArray {
            // Bounded decoding: a garbage frame may not allocate past the cap.
            require(text.length <= 2048) { "share too long" }
            return Base64.getUrlDecoder().decode(text)
        }
    }
}
