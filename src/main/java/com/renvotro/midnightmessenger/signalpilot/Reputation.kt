/*
 * Turns server JSON about the reputation ladder, the leaderboard, connection counts, invites and
 * signup referrals into small read-only classes, and maps rung ids to labels and emoji for
 * display. Each parser stands alone and checks every field against the shared allow-lists and
 * patterns declared at the top. parseMyRank and parseInvite throw when a required field is bad,
 * while the other parsers drop bad items or fall back to defaults.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reputation ladder + invite-a-friend client: pure parsing + formatting of server responses.
 */
object Reputation {
    /** Ladder rungs, in ladder order. */
    val RUNGS = listOf("friends5", "phone", "verifiedAdult", "time30", "time90", "established")
    /**
     * Inclusive upper bound that level() enforces.
     */
    const val MAX_LEVEL = 10
    const val ELITE_PACK = "shield-elite"
    /**
     * A percentile outside this set is parsed as null.
     */
    private val PERCENTILES = setOf(1, 5, 10, 25, 50)
    private val USERNAME = ChatPayload.USERNAME_CLAIM
    /**
     * Pack ids of 1 to 40 lowercase letters, digits or hyphens.
     */
    private val PACK_ID = Regex("^[a-z0-9-]{1,40}$")
    /**
     * Checks the digit shape only, so month and day ranges are not validated.
     */
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /** Lowercase hex SHA-256. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    // ── Parsers (defensive: the response is external input) ──────────────────────────────────────
    class MyRank(
        val level: Int,
        val rungs: List<String>,                 // ladder order
        val percentile: Int?,
        val snapshotDay: String?,
        val nextRung: String?,                   // next step, or null
        val nextHint: String?,
        val leaderboard: Boolean,
        val unlockedPacks: List<String>,
    ) {
        fun has(rung: String) = rung in rungs
        val eliteUnlocked get() = ELITE_PACK in unlockedPacks
    }

    class BoardEntry(val username: String, val level: Int)
    class Board(val day: String?, val entries: List<BoardEntry>)
    class Connections(val confirmed: Int, val pending: Int)
    class InviteResult(val code: String, val left: Int, val attributed: Boolean, val disclosure: String?)
    /** The "invited by @x" notice for a freshly signed-up user. */
    class SignupReferral(val invitedBy: String, val notice: String)

    /** A whole number between 0 and [MAX_LEVEL], or null. */
    private fun level(v: Any?): Int? {
        /**
         * Non-numbers, including numeric strings, give null.
         */
        val n = (v as? Number)?.toInt() ?: return null
        /**
         * Rejects fractions and out-of-range values: 3.0 gives 3, but 3.5 and 11 give null.
         */
        return if (n in 0..MAX_LEVEL && (v as Number).toDouble() == n.toDouble()) n else null
    }

    /**
     * Reads at most 16 items, drops unknown ids and duplicates, and reorders into RUNGS order, so
     * ["time90","phone","phone"] becomes ["phone","time90"]. A missing array gives an empty list.
     */
    private fun rungsOf(arr: JSONArray?) = arr?.let { a ->
        (0 until minOf(a.length(), 16)).map { a.optString(it) }
            .filter { it in RUNGS }.distinct().sortedBy { RUNGS.indexOf(it) }
    }.orEmpty()

    fun parseMyRank(json: JSONObject): MyRank {
        // level is the only required field; a missing or invalid value throws.
        val level = level(json.opt("level")) ?: throw IllegalArgumentException("level")
        val next = json.optJSONObject("next")
        // optString gives "" for a missing rung, which is not in RUNGS, so the result is null.
        val nextRung = next?.optString("rung")?.takeIf { it in RUNGS }
        // Unlike rungs, packs keep the server's order.
        val packs = json.optJSONArray("unlockedPacks")?.let { a ->
            (0 until minOf(a.length(), 16)).map { a.optString(it) }.filter { PACK_ID.matches(it) }.distinct()
        } ?: emptyList()
        // The hint is kept only alongside a known next rung, trimmed and capped at 240 characters.
        return MyRank(
            level = level,
            rungs = rungsOf(json.optJSONArray("rungs")),
            percentile = (json.opt("percentile") as? Number)?.toInt()?.takeIf { it in PERCENTILES },
            snapshotDay = json.optString("snapshotDay").takeIf { DAY.matches(it) },
            nextRung = nextRung,
            nextHint = if (nextRung != null && next != null) next.optString("hint").trim().take(240).takeIf { it.isNotEmpty() } else null,
            leaderboard = json.optBoolean("leaderboard", false),
            unlockedPacks = packs,
        )
    }

    fun parseBoard(json: JSONObject): Board {
        val arr = json.optJSONArray("entries") ?: JSONArray()
        // Reads at most 100 entries and skips malformed ones instead of failing the whole board.
        val entries = (0 until minOf(arr.length(), 100)).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val u = o.optString("username").takeIf { it.matches(USERNAME) } ?: return@mapNotNull null
            val lv = level(o.opt("level")) ?: return@mapNotNull null
            BoardEntry(u, lv)
        }
        return Board(json.optString("day").takeIf { DAY.matches(it) }, entries)
    }

    /**
     * Missing counts become 0 and negative counts are clamped to 0.
     */
    fun parseConnections(json: JSONObject): Connections =
        Connections(json.optInt("confirmed", 0).coerceAtLeast(0), json.optInt("pending", 0).coerceAtLeast(0))

    /** Parses a created invite; the code must be 8–64 URL-safe characters. */
    fun parseInvite(json: JSONObject): InviteResult {
        // A missing code throws JSONException; a code that fails the pattern throws
        // IllegalArgumentException.
        val code = json.getString("code").also { require(it.matches(Regex("^[A-Za-z0-9_-]{8,64}$"))) }
        val attributed = json.optBoolean("attributed", false)
        // Required, and not range-checked.
        val left = json.getInt("left")
        // The disclosure is read only for attributed invites.
        return InviteResult(
            code, left, attributed,
            if (attributed) json.optString("disclosure").trim().take(400).takeIf { it.isNotEmpty() } else null,
        )
    }

    fun parseSignupReferral(json: JSONObject): SignupReferral? {
        // Returns null when there is no valid inviter username.
        val invitedBy = json.optString("invitedBy").takeIf { it.matches(USERNAME) } ?: return null
        // The server's notice is trimmed and capped at 400 characters; the fixed text is used when
        // it is empty.
        val notice = json.optString("referralNotice").trim().take(400).takeIf { it.isNotEmpty() }
            ?: "You were invited by @$invitedBy. They'll be told when you reach 5 confirmed connections. There's no payment for referrals."
        return SignupReferral(invitedBy, notice)
    }

    // ── UI formatting ─────────────────────────────────────────────────────────────────────────────
    fun rungLabel(rung: String) = when (rung) {
        "time90" -> "90 days"; "time30" -> "30 days"
        "friends5" -> "5 friends"; "phone" -> "Phone added"
        "verifiedAdult" -> "Verified adult"; "established" -> "Established"; else -> rung
    }

    /**
     * Unknown rungs fall back to a bullet, just as rungLabel falls back to the raw id.
     */
    fun rungEmoji(rung: String) = when (rung) {
        "friends5" -> "🤝"; "phone" -> "📱"; "verifiedAdult" -> "🪪"
        "time30" -> "🌙"; "time90" -> "🌕"; "established" -> "🛡️"; else -> "•"
    }
}
