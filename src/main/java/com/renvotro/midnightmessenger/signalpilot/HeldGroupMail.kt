package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONObject

/**
 * An envelope held for later delivery (group mail before its key, mail under a safety key not yet
 * accepted), with its sender, sending device and arrival time.
 * The envelope bytes are stored untouched; [fromJson] re-validates the sender and device.
 */
class HeldGroupMail(
    val sender: String,
    val device: Int,
    val envelope: ByteArray,
    val at: Long,
    /** The group id, if one was given. */
    val groupId: String?,
) {
    /**
     * A null groupId is omitted, and fromJson turns it back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("s", sender).put("d", device)
        .put("e", Base64.getEncoder().encodeToString(envelope))
        .put("t", at).putOpt("g", groupId)

    companion object {
        // Any failure gives null rather than throwing. This covers null input, missing fields, bad
        // Base64, an invalid sender, or a device outside 1..127, such as 0.
        fun fromJson(j: JSONObject?): HeldGroupMail? = runCatching {
            HeldGroupMail(
                sender = AccountId.requireValid(j!!.getString("s")),
                device = j.getInt("d").also { require(it in 1..127) },
                envelope = Base64.getDecoder().decode(j.getString("e")),
                at = j.getLong("t"),
                groupId = j.optString("g").ifEmpty { null },
            )
        }.getOrNull()
    }
}
