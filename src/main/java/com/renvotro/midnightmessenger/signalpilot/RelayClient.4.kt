package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException

class RelayClient {

    private companion object {
        /** Server-issued scheduled message ids: 22 url-safe base64 characters. */
        private val SCHEDULE_ID = Regex("^[A-Za-z0-9_-]{22}$")
    }

    /** What this relay's queue supports, as last listed by [scheduledList] (null before any listing). */
    @Volatile
    var scheduleFeatures: ScheduleFeatures? = null
        private set

    /** One message for one of the recipient's devices. */
    class DeviceMessage(val deviceId: Int, val registrationId: Int, val envelope: SignalEnvelope)

    /** The features a relay's scheduled-message queue advertises. */
    class ScheduleFeatures(val fanout: Boolean, val attachments: Boolean) {
        companion object {
            val NONE = ScheduleFeatures(false, false)
        }
    }

    /**
     * A device's bundle, or null when the relay has no keys for it (404). Any mismatch
     * between the answer and what was asked for is refused.
     */
    fun fetchDeviceBundle(accountId: String, deviceId: Int): PublishedPreKeyBundle? {
        // This check sits outside the try, so a bad device id throws IllegalArgumentException to
        // the caller rather than a 502, and no request is made.
        require(deviceId in 1..127)
        val resp = try {
            request("GET", "/v1/keys/${AccountId.requireValid(accountId)}/$deviceId")
        } catch (e: RelayException) {
            if (e.status == 404) return null
            throw e
        }
        return try {
            val bundles = resp.getJSONArray("bundles")
            // Exactly one bundle is accepted, and it must be for the device that was asked for.
            require(bundles.length() == 1)
            parseBundle(bundles.getJSONObject(0), accountId).also {
                require(it.deviceId == deviceId)
            }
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

    /**
     * Every device bundle the relay advertises for [accountId], one per device.
     */
    fun fetchBundles(accountId: String): List<PublishedPreKeyBundle> {
        val resp = try {
            request("GET", "/v1/keys/${AccountId.requireValid(accountId)}/*")
        } catch (e: RelayException) {
            // On 404, fall back to the single-bundle lookup.
            if (e.status == 404) return listOfNotNull(fetchBundle(accountId))
            throw e
        }
        return try {
            val arr = resp.getJSONArray("bundles")
            require(arr.length() in 1..8) // at most eight devices
            val bundles = (0 until arr.length()).map { parseBundle(arr.getJSONObject(it), accountId) }
            // Two entries with the same device id refuse the whole answer as malformed.
            require(bundles.map { it.deviceId }.toSet().size == bundles.size) // one entry per device
            bundles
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

    private fun parseBundle(bundle: JSONObject, accountId: String): PublishedPreKeyBundle = try {
        val spk = bundle.getJSONObject("signedPreKey")
        val kpk = bundle.getJSONObject("kyberPreKey")
        // The one-time prekey is optional. When it is absent, both its id and key go through as
        // null.
        val opk = bundle.optJSONObject("oneTimePreKey")
        PublishedPreKeyBundle(
            bundle.getString("accountId"),
            bundle.getInt("deviceId"),
            bundle.getInt("registrationId"),
            bundle.getString("identityKey").unb64(),
            spk.getInt("id"),
            spk.getString("publicKey").unb64(),
            spk.getString("signature").unb64(),
            kpk.getInt("id"),
            kpk.getString("publicKey").unb64(),
            kpk.getString("signature").unb64(),
            opk?.getInt("id"),
            opk?.getString("publicKey")?.unb64(),
        ).also {
            // A failed require here is caught below and reported as malformed_response.
            require(it.deviceId in 1..127)
            // The bundle must belong to the account that was asked for.
            if (it.accountId != accountId) throw RelayException(502, "bundle_mismatch")
        }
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
     * Store an envelope for [recipientAccountId]. [expiresAt] is an optional expiry;
     * normally null. Returns the server message id.
     */
    fun send(recipientAccountId: String, envelope: SignalEnvelope, expiresAt: Long? = null): String =
        sendForDevices(recipientAccountId, envelope, expiresAt).first

    /** Marks the body quiet when the current send asked for it. */
    private fun JSONObject.quietIfAsked() =
        if (RelayQuietSends.quietSend.get() == true) put("quiet", true) else this

    /** Like [send], but also returns the device ids the server named: null when it
     *  named none or they could not be read. */
    fun sendForDevices(
        recipientAccountId: String,
        envelope: SignalEnvelope,
        expiresAt: Long? = null,
    ): Pair<String, List<Int>?> {
        val path = "/v1/messages/${AccountId.requireValid(recipientAccountId)}"
        val body = JSONObject()
            .put("envelope", envelope.encode().b64())
            .putOpt("expiresAt", expiresAt)
        val resp = request("POST", path, body.quietIfAsked())
        // Any unreadable or out-of-range device id turns the whole list into null instead of
        // failing, because the message is already stored by this point.
        val devices = runCatching {
            resp.optJSONArray("devices")?.let { arr -> (0 until arr.length()).map { arr.getInt(it).also { d -> require(d in 1..127) } } }
        }.getOrNull()
        return try {
            resp.getString("id") to devices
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

    /**
     * Send one message per device as a single request. A 409 reports `missing` and
     * `extra` devices, a 410 `stale` ones; anything else counts as sent.
     */
    fun sendToDevices(
        recipientAccountId: String,
        messages: List<DeviceMessage>,
        expiresAt: Long? = null,
    ): DeviceSend {
        val path = "/v1/messages/${AccountId.requireValid(recipientAccountId)}"
        val body = JSONObject()
            .put("messages", JSONArray(messages.map { m ->
                JSONObject().put("deviceId", m.deviceId).put("registrationId", m.registrationId)
                    .put("envelope", m.envelope.encode().b64())
            }))
            .putOpt("expiresAt", expiresAt)
            .quietIfAsked()
        val resp = request("POST", path, body, allowedStatuses = setOf(409, 410))
        return try {
            // A missing key gives an empty list. A non-integer or an id outside 1..127 becomes a
            // 502.
            fun ids(key: String) = resp.optJSONArray(key)?.let { a ->
                (0 until a.length()).map { a.getInt(it).also { d -> require(d in 1..127) } }
            } ?: emptyList()
            // The 409 and 410 answers get through because of allowedStatuses, and their status is
            // read from `__status`. A missing field reads as 0 and counts as Sent.
            when (resp.optInt("__status")) {
                409 -> DeviceSend.Mismatched(ids("missing"), ids("extra"))
                410 -> DeviceSend.Stale(ids("stale"))
                else -> DeviceSend.Sent
            }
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

    /**
     * The connected account's own scheduled-message queue. Null when the relay
     * answers 404.
     */
    fun scheduledList(): List<ScheduledItem>? {
        val resp = try {
            request("GET", "/v1/scheduled?fanout=1")
        } catch (e: RelayException) {
            if (e.status == 404) return null
            throw e
        }
        return try {
            // Features the relay advertises; none when absent.
            val features = resp.optJSONArray("features")?.let { arr ->
                (0 until minOf(arr.length(), 32)).map { arr.optString(it) }.toSet()
            } ?: emptySet()
            // This is set before the items are parsed, so a malformed `scheduled` array still
            // leaves the new features in place.
            scheduleFeatures = ScheduleFeatures(fanout = "fanout" in features, attachments = "attachments" in features)
            val arr = resp.getJSONArray("scheduled")
            (0 until minOf(arr.length(), 500)).map { i ->
                val o = arr.getJSONObject(i)
                val fanout = o.optBoolean("fanout")
                ScheduledItem(
                    o.getString("id").also { require(SCHEDULE_ID.matches(it)) },
                    // Fan-out items carry no single recipient.
                    if (fanout) null else AccountId.requireValid(o.getString("recipient")),
                    o.getLong("deliverAfter"),
                    o.optString("state") == "failed",
                    o.optString("error").ifEmpty { null }?.take(40),
                    fanout,
                    if (fanout) o.optInt("recipients").coerceIn(0, 5_000) else 1,
                )
            }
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
}
