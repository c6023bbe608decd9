/*
 * Converts bill split records to and from compact JSON for local storage. toJson writes short keys
 * and stores amounts as decimal strings, so BigInteger values keep full precision. fromJson
 * reverses this and returns null instead of throwing when a record is malformed. encodeAll and
 * decodeAll apply these to a whole list, trimming to MAX_KEPT on write and skipping bad records on
 * read.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * One bill split, kept locally and stored as JSON: the total, the asset, an optional note and
 * each member's share with the time a request was sent for it, if any.
 */
data class BillSplitRecord(
    val id: String,
    val groupId: String,
    val createdAt: Long,
    val total: BigInteger,
    val asset: String,
    val note: String?,
    val shares: List<Entry>,
    val includesMe: Boolean,
) {
    data class Entry(val accountId: String, val units: BigInteger, val requestSentAt: Long?)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("group", groupId).put("at", createdAt)
        .put("total", total.toString()).put("asset", asset)
        .putOpt("note", note).put("me", includesMe)
        .put("shares", JSONArray(shares.map {
            /**
             * Shares use one-letter keys. "r" is left out when requestSentAt is null, and fromJson
             * reads a missing "r" back as null.
             */
            JSONObject().put("a", it.accountId).put("u", it.units.toString())
                .putOpt("r", it.requestSentAt)
        }))

    companion object {
        // Only the most recent records are encoded.
        const val MAX_KEPT = 200

        // A missing required key or an unparsable number, in the record or in any share, throws
        // inside runCatching and turns the whole record into null.
        fun fromJson(json: JSONObject): BillSplitRecord? = runCatching {
            val shares = json.getJSONArray("shares")
            // optString gives an empty string for an absent note, so an empty note is also read
            // back as null.
            BillSplitRecord(
                id = json.getString("id"),
                groupId = json.getString("group"),
                createdAt = json.getLong("at"),
                total = BigInteger(json.getString("total")),
                asset = json.getString("asset"),
                note = json.optString("note").takeIf { it.isNotEmpty() },
                includesMe = json.optBoolean("me", false),
                // At most 50 shares are read.
                shares = (0 until minOf(shares.length(), 50)).map { i ->
                    val s = shares.getJSONObject(i)
                    Entry(
                        AccountId.requireValid(s.getString("a")),
                        BigInteger(s.getString("u")),
                        if (s.has("r")) s.getLong("r") else null,
                    )
                },
            )
        }.getOrNull()

        fun encodeAll(list: List<BillSplitRecord>): String =
            JSONArray(list.takeLast(MAX_KEPT).map { it.toJson() }).toString()

        // Text that is not a JSON array gives an empty list. Records that fromJson rejects are
        // dropped, so three entries with one bad record give two.
        fun decodeAll(text: String): List<BillSplitRecord> = runCatching {
            val a = JSONArray(text)
            (0 until a.length()).mapNotNull { fromJson(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }
}
