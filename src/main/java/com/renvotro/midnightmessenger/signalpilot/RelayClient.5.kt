package com.renvotro.midnightmessenger.signalpilot

import java.io.IOException
import java.util.Arrays
import org.bouncycastle.crypto.InvalidCipherTextException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.ecc.ECPublicKey

class RelayClient {
    /**
     * Message ids are 8 to 64 characters of letters, digits, '_' or '-'. Schedule and attachment
     * ids are exactly 22 of the same characters.
     */
    private val MESSAGE_ID = Regex("^[A-Za-z0-9_-]{8,64}$")
    private val SCHEDULE_ID = Regex("^[A-Za-z0-9_-]{22}$")

    /** One stored scheduled message for one registered device. */
    class DeviceMessage(
        val deviceId: Int,
        val registrationId: Int,
        val envelope: SignalEnvelope,
    )

    /** One sealed inbox row: its id, the sealed bytes and the time the relay received it. */
    class SealedRelayMessage(
        val id: String,
        val sealed: ByteArray,
        val receivedAt: Long,
    )

    /**
     * putOpt skips null values, so a null deliverAfter or expiresAfterMs leaves the key out of the
     * body entirely.
     */
    private fun scheduleBody(
        deliverAfter: Long?,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        recipients: List<String>?,
        attachments: List<String>?,
    ): JSONObject = JSONObject()
        .putOpt("deliverAfter", deliverAfter)
        .putOpt("expiresAfterMs", expiresAfterMs)
        .apply {
            // When messages is non-null the envelope is ignored. If both are null, requireNotNull
            // throws before any request is sent.
            if (messages != null) {
                put("messages", JSONArray(messages.map { message -> JSONObject()
                    .put("deviceId", message.deviceId)
                    .put("registrationId", message.registrationId)
                    .put("envelope", b64(message.envelope.encode())) }))
            } else {
                put("envelope", b64(requireNotNull(envelope).encode()))
            }
            if (recipients != null) {
                // Send the validated form of each recipient id.
                val ids = recipients.map { AccountId.requireValid(it) }
                put("recipients", JSONArray(ids))
            }
            if (attachments != null) {
                // Attachment ids share the schedule id format.
                for (id in attachments) require(id.matches(SCHEDULE_ID)) { "invalid attachment id" }
                put("attachments", JSONArray(attachments))
            }
        }

    /**
     * Schedules one envelope for all recipients as a single batch under
     * one deliverAfter. A held answer must carry a valid id and a
     * positive deliverAfter.
     */
    fun scheduleFanout(
        recipients: List<String>,
        deliverAfter: Long,
        envelope: SignalEnvelope,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(recipients.isNotEmpty()) { "no recipients" }
        val answer = scheduleAnswer(request(
            "POST", "/v1/scheduled",
            scheduleBody(deliverAfter, envelope, null, expiresAfterMs, recipients, attachments),
        ))
        if (answer is ScheduleAnswer.Held) {
            // A held answer needs a 22-character id and a deliverAfter above 0. Otherwise this
            // throws IllegalArgumentException rather than a RelayException.
            require(SCHEDULE_ID.matches(answer.id) && answer.deliverAfter > 0) { "bad schedule answer" }
        }
        return answer
    }

    /**
     * Replaces a scheduled fan-out batch under its existing id. Non-null
     * `recipients` replace the stored set, null keeps it. A 404 answers
     * ScheduleAnswer.Gone.
     */
    fun rescheduleFanout(
        id: String,
        deliverAfter: Long?,
        envelope: SignalEnvelope,
        recipients: List<String>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        // An empty list is rejected because it would replace the stored recipients with none. Pass
        // null to keep them.
        if (recipients != null) require(recipients.isNotEmpty()) { "no recipients" }
        val answer = scheduleAnswer(request(
            "PUT", "/v1/scheduled/$id",
            scheduleBody(deliverAfter, envelope, null, expiresAfterMs, recipients, attachments),
            acceptStatuses = setOf(404),
        ))
        // The relay's reply body is not read here. The answer always carries the id that was sent,
        // and a null deliverAfter (which keeps the stored time) comes back as 0.
        return if (answer is ScheduleAnswer.Held) {
            ScheduleAnswer.Held(id, deliverAfter ?: 0)
        } else answer
    }

    /** A device id array of a schedule answer; every entry must lie in
     *  [1,128) or the whole answer is malformed. */
    private fun scheduleAnswerIds(obj: JSONObject, key: String): List<Int> =
        obj.optJSONArray(key)?.let { a -> (0 until a.length()).map {
            // An id outside 1..127 throws IllegalArgumentException, which scheduleAnswer maps to a
            // 502 malformed_response.
            a.getInt(it).also { id -> require(id in 1 until 128) }
        } } ?: emptyList()

    private fun scheduleAnswer(json: JSONObject): ScheduleAnswer = try {
        // Any status other than 404, 409 or 410 is read as held, and so is a body with no
        // __status, which optInt reads as 0.
        when (json.optInt("__status")) {
            404 -> ScheduleAnswer.Gone
            409 -> ScheduleAnswer.Mismatched(
                scheduleAnswerIds(json, "missing"),
                scheduleAnswerIds(json, "extra"),
            )
            410 -> ScheduleAnswer.Stale(scheduleAnswerIds(json, "stale"))
            else -> {
                // A missing id reads as "" and a missing deliverAfter reads as 0. Callers that
                // check a held answer fail on these with an IllegalArgumentException thrown
                // outside this try, so it is not turned into a 502.
                val id = json.optString("id")
                val deliverAfter = json.optLong("deliverAfter")
                ScheduleAnswer.Held(id, deliverAfter)
            }
        }
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        // An out-of-range device id is as malformed as a bad JSON body.
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * Schedules a message for one recipient, either as one envelope or as
     * per-device messages. 409 and 410 come back as answers, not errors.
     */
    fun schedule(
        recipientAccountId: String,
        deliverAfter: Long,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        val answer = scheduleAnswer(request(
            "POST", "/v1/scheduled/${AccountId.requireValid(recipientAccountId)}",
            scheduleBody(deliverAfter, envelope, messages, expiresAfterMs, null, attachments),
            acceptStatuses = setOf(409, 410),
        ))
        if (answer is ScheduleAnswer.Held) {
            // Same check as the fan-out path: a 22-character id and a deliverAfter above 0, or
            // IllegalArgumentException.
            require(SCHEDULE_ID.matches(answer.id) && answer.deliverAfter > 0) { "bad schedule answer" }
        }
        return answer
    }

    /**
     * Replaces a scheduled message under its existing id; 404 means the
     * id is gone, 409 and 410 report a device set that no longer fits.
     */
    fun reschedule(
        id: String,
        deliverAfter: Long?,
        envelope: SignalEnvelope?,
        messages: List<DeviceMessage>?,
        expiresAfterMs: Long?,
        attachments: List<String>? = null,
    ): ScheduleAnswer {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        val answer = scheduleAnswer(request(
            "PUT", "/v1/scheduled/$id",
            scheduleBody(deliverAfter, envelope, messages, expiresAfterMs, null, attachments),
            acceptStatuses = setOf(404, 409, 410),
        ))
        // The relay's reply body is not read here. The answer always carries the id that was sent,
        // and a null deliverAfter (which keeps the stored time) comes back as 0.
        return if (answer is ScheduleAnswer.Held) {
            ScheduleAnswer.Held(id, deliverAfter ?: 0)
        } else answer
    }

    /**
     * Relay-side cancel: true = removed now, false = already gone (404).
     */
    fun cancelScheduled(id: String): Boolean {
        require(id.matches(SCHEDULE_ID)) { "invalid schedule id" }
        return request(
            "DELETE", "/v1/scheduled/$id",
            acceptStatuses = setOf(404),
        ).optInt("__status") != 404
    }

    // ---- receive ----

    /**
     * Long-poll for mail: true = something is waiting.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun waitForMail(seconds: Int): Boolean {
        // The wait is clamped, so 0 becomes 1 and 60 becomes 25. At 25 s the timeout is (25 + 15)
        // * 1000 = 40000 ms.
        val wait = seconds.coerceIn(1, 25)
        // Wait through the hop while one is active.
        if (hopActive()) return hopWait(wait, sealed = false)
        // The server wait is capped (25 s); the client timeout must outlast
        // it or every idle poll aborts with a spurious IOException.
        val getResponse = request(
            "GET", "/v1/messages?wait=$wait&devices=1",
            timeoutMs = (wait + 15) * 1000,
        )
        // A body without a messages array throws JSONException, as declared.
        return getResponse.getJSONArray("messages").length() > 0
    }

    /**
     * Fetch the inbox.
     */
    fun receive(): List<RelayMessage> =
        messagesOf(request("GET", "/v1/messages?devices=1"))

    /**
     * Fetch the inbox with sealed rows: returns the regular messages plus
     * the sealed rows in arrival order. A malformed row fails the whole
     * batch as a malformed response.
     */
    fun receiveWithSealed(): Pair<List<RelayMessage>, List<SealedRelayMessage>> {
        val response = request("GET", "/v1/messages?devices=1&sealed=1")
        val arr = try {
            response.getJSONArray("messages")
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (e: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (e: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
        val regular = JSONArray()
        val sealed = mutableListOf<SealedRelayMessage>()
        // Bound the number of rows parsed in one call.
        val n = minOf(arr.length(), 5000)
        for (i in 0 until n) {
            val m = try {
                arr.getJSONObject(i)
            } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
            // Regular rows are kept as raw JSON and parsed together by messagesOf below, so they
            // follow the same rules as receive().
            if (!m.optBoolean("sealed")) { regular.put(m); continue }
            try {
                val id = m.getString("id")
                // A sealed row id must be 8 to 64 characters from the URL-safe Base64 alphabet.
                require(id.matches(MESSAGE_ID))
                val bytes = unb64(m.getString("envelope"))
                // Cap the size of one sealed envelope.
                require(bytes.size <= 135168)
                sealed.add(SealedRelayMessage(id, bytes, m.getLong("receivedAt")))
            } catch (e: JSONException) {
                throw RelayException(502, "malformed_response")
            } catch (e: IllegalArgumentException) {
                throw RelayException(502, "malformed_response")
            } catch (e: MalformedWireException) {
                throw RelayException(502, "malformed_response")
            } catch (e: InvalidKeyException) {
                throw RelayException(502, "malformed_response")
            }
        }
        // Only regular rows are wrapped here; sealed rows are returned separately.
        val json = JSONObject().put("messages", regular)
        return messagesOf(json) to sealed
    }

    /**
     * Long-poll for mail including sealed rows: true = something is waiting.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun waitForMailWithSealed(seconds: Int): Boolean {
        val wait = seconds.coerceIn(1, 25)
        if (hopActive()) return hopWait(wait, sealed = true)
        val getResponse = request(
            "GET", "/v1/messages?wait=$wait&devices=1&sealed=1",
            timeoutMs = (wait + 15) * 1000,
        )
        return getResponse.getJSONArray("messages").length() > 0
    }

    // ---- delivery certificate (sealed sender) ----

    /** The delivery certificate and its expiry time. */
    @Throws(RelayException::class)
    fun senderCertificate(): Pair<SenderCertificate, Long> {
        val json = request("GET", "/v1/certificate/delivery")
        return try {
            val bytes = unb64(json.getString("certificate"))
            // A certificate that fails to parse, a bad base64 string or a missing expiresAt all
            // become a 502.
            SenderCertificate(bytes) to json.getLong("expiresAt")
        } catch (e: InvalidCertificateException) {
            throw RelayException(502, "malformed_response")
        } catch (e: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (e: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** The relay's trust roots; between 1 and 64 keys. */
    fun trustRoots(): List<ECPublicKey> = try {
        val roots = request("GET", "/v1/certificate/trust-roots").getJSONArray("trustRoots")
        // The count is checked before any key is decoded, so an empty list or one with more than
        // 64 keys fails as a 502.
        require(roots.length() in 1..64)
        (0 until roots.length()).map { ECPublicKey(unb64(roots.getString(it))) }
    } catch (e: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (e: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * Sets the 16-byte unidentified access key and an optional distinct
     * 16-byte cover key; a null access key removes it.
     */
    fun setUnidentifiedAccess(accessKey: ByteArray?, coverKey: ByteArray? = null) {
        if (accessKey == null) {
            request("DELETE", "/v1/accounts/me/unidentified-access")
            return
        }
        require(accessKey.size == 16) { "invalid access key" }
        // The cover key must be 16 bytes and must differ from the access key byte for byte.
        require(coverKey == null || (coverKey.size == 16 && !Arrays.equals(coverKey, accessKey))) {
            "invalid cover key"
        }
        request(
            "PUT", "/v1/accounts/me/unidentified-access",
            JSONObject()
                .put("accessKey", b64(accessKey))
                .putOpt("coverKey", coverKey?.let { b64(it) }),
        )
    }

    /** True when the relay reports a cover key as set; false on any failure. */
    fun sealedCoverReady(): Boolean {
        // A null body is treated as not ready, the same as a body that is not JSON.
        val body = text("GET", "/v1/accounts/me/unidentified-access") ?: return false
        return runCatching { JSONObject(body).optBoolean("cover", false) }.getOrDefault(false)
    }

    /** The public revocation feed; null when the relay answers 404 or the
     *  body is not JSON. */
    @Throws(RelayException::class, IOException::class, InvalidCipherTextException::class)
    fun sealedSenderRevocations(): JSONObject? {
        val (status, body) = exchange("GET", "/v1/certificate/revocations", null, false, 15_000)
        // 404 is checked first, so it gives null instead of an error. Any other status outside 2xx
        // throws.
        if (status == 404) return null
        if (status !in 200..299) throw NewAccountLimitException.relayError(status, body)
        // A 2xx body that is not a JSON object gives null instead of throwing.
        return runCatching { JSONObject(body) }.getOrNull()
    }

}
