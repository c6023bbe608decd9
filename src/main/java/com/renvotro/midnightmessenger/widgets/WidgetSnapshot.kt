/*
 * Turns the widget store into a versioned JSON string and back. encode writes every field, leaving
 * out keys whose optional values are null and storing photos as Base64. decode checks the version,
 * then clamps, truncates or drops each field against the companion limits, so what encode wrote
 * may come back trimmed. Any exception while decoding yields EMPTY.
 */
package com.renvotro.midnightmessenger.widgets

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The entire content of the widget store, shared by every widget.
 *
 * Decoding is permissive and [decode] cannot throw: a missing, truncated or
 * foreign blob degrades to an empty snapshot.
 */
class WidgetSnapshot(
    val generation: Long,
    val writtenAt: Long,
    val signedIn: Boolean,
    val unreadChats: Int?,
    val favourites: List<WidgetPerson>,
    val network: WidgetNetwork?,
) {
    /**
     * Returns the first favourite whose slot matches, or null; after decode there is at most one
     * per slot.
     */
    fun person(slot: Int): WidgetPerson? = favourites.firstOrNull { it.slot == slot }

    fun encode(): String {
        val root = JSONObject()
            .put("v", VERSION)
            .put("gen", generation)
            .put("at", writtenAt)
            .put("signedIn", signedIn)
        // The key is left out for null, and decode checks for it with has() so the null comes back
        // rather than a 0.
        unreadChats?.let { root.put("unreadChats", it) }

        root.put(
            "favourites",
            JSONArray().apply {
                for (person in favourites) {
                    put(
                        JSONObject()
                            .put("slot", person.slot)
                            .put("name", person.name)
                            .put("call", person.canCall)
                            .apply {
                                // Optional person fields are left out when null; decode reads a
                                // missing or blank value as null.
                                person.accountId?.let { put("account", it) }
                                person.lookup?.let { put("lookup", it) }
                                if (person.photoJpeg != null) {
                                    put("photo", Base64.getEncoder().encodeToString(person.photoJpeg))
                                }
                            },
                    )
                }
            },
        )
        network?.let { net ->
            root.put(
                "network",
                JSONObject()
                    .put("at", net.readAt)
                    .put("available", net.available)
                    .put("cellsOn", net.cellsOn)
                    .put("online", net.online)
                    .put("total", net.total)
                    .apply {
                        net.homeCode?.let { put("home", it) }
                        net.shield?.let { put("shield", it) }
                    },
            )
        }
        return root.toString()
    }

    // Names and photos of favourites; keep them out of any log.
    override fun toString(): String =
        "WidgetSnapshot(redacted)"

    companion object {
        /** Decoding rejects any other version. */
        const val VERSION: Int = 1

        /**
         * Bounds both how many favourites entries decode reads and the accepted slot range, 0
         * through 7.
         */
        const val MAX_FAVOURITES: Int = 8

        /** A ceiling on one decoded photo; larger ones are dropped. */
        const val MAX_PHOTO_BYTES: Int = 24 * 1024

        const val MAX_NAME: Int = 48

        val SHIELDS: Set<String> = setOf("ACTIVE", "STANDBY", "FALLBACK", "UNKNOWN")

        val EMPTY: WidgetSnapshot =
            WidgetSnapshot(
                generation = 0L,
                writtenAt = 0L,
                signedIn = false,
                unreadChats = null,
                favourites = emptyList(),
                network = null,
            )

        fun decode(raw: String): WidgetSnapshot {
            return try {
                val root = JSONObject(raw)
                // A missing or non-numeric "v" makes getInt throw and a different version makes
                // require throw; both land in the catch and give EMPTY.
                require(root.getInt("v") == VERSION)

                // distinctBy keeps the first entry for each slot, so of two entries with slot 3
                // only the earlier survives.
                val favourites = buildList {
                    val array = root.optJSONArray("favourites") ?: JSONArray()
                    // Only the first eight array entries are looked at, so with ten entries the
                    // last two are never read, even when earlier ones were skipped.
                    for (i in 0 until minOf(array.length(), MAX_FAVOURITES)) {
                        val obj = array.optJSONObject(i) ?: continue
                        val name = obj.optString("name").take(MAX_NAME)
                        val slot = obj.optInt("slot", -1)
                        // A missing or non-numeric slot reads as -1 and fails the range; the blank
                        // check runs on the already truncated name.
                        if (slot !in 0 until MAX_FAVOURITES || name.isBlank()) continue
                        // An undecodable or oversized photo becomes null but the person is kept; a
                        // 30 KB photo is dropped against the 24 KB ceiling.
                        val photo = obj.optString("photo").ifEmpty { null }
                            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                            ?.takeIf { it.size <= MAX_PHOTO_BYTES }
                        // Overlong account and lookup values become null rather than being cut.
                        val account = obj.optString("account").takeIf { it.isNotBlank() && it.length <= 128 }
                        val lookup = obj.optString("lookup").takeIf { it.isNotBlank() && it.length <= 256 }
                        add(
                            WidgetPerson(
                                slot = slot,
                                accountId = account,
                                lookup = lookup,
                                name = name,
                                photoJpeg = photo,
                                canCall = obj.optBoolean("call"),
                            ),
                        )
                    }
                }.distinctBy { it.slot }

                val network = root.optJSONObject("network")?.let { net ->
                    val online = net.optInt("online").coerceIn(0, 10_000)
                    // total is clamped to at least online, so online 5 with total 3 decodes as 5
                    // of 5; the home code is cut to 12 characters.
                    WidgetNetwork(
                        readAt = net.optLong("at"),
                        available = net.optBoolean("available"),
                        cellsOn = net.optBoolean("cellsOn"),
                        online = online,
                        total = net.optInt("total").coerceIn(online, 10_000),
                        homeCode = net.optString("home").takeIf { it.isNotBlank() }?.take(12),
                        shield = net.optString("shield").takeIf { it in SHIELDS },
                    )
                }

                // gen and at default to 0 when missing. A present but non-numeric unreadChats
                // makes getInt throw and empties the whole snapshot, while a number is clamped to
                // 0..9999.
                WidgetSnapshot(
                    generation = root.optLong("gen"),
                    writtenAt = root.optLong("at"),
                    signedIn = root.optBoolean("signedIn"),
                    unreadChats = if (root.has("unreadChats")) root.getInt("unreadChats").coerceIn(0, 9_999) else null,
                    favourites = favourites,
                    network = network,
                )
            } catch (_: Throwable) {
                // Catching Throwable turns malformed JSON or any other failure into EMPTY instead
                // of letting it escape.
                EMPTY
            }
        }
    }
}
