package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import org.json.JSONObject

class RelayClient(
    private val route: RelayRoute,
) {

    private companion object {
        fun isTailscale(host: String?): Boolean {
            val octets = host?.split('.')?.mapNotNull { it.toIntOrNull() } ?: return false
            return octets.size == 4 && octets[0] == 100 && octets[1] in 64..127
        }
        /**
         * Only the listed endpoints are allowed, with a query of 1 to 1400 characters from a fixed
         * set.
         */
        val LOOKUP_PATH = Regex("^/v1/lookup/(weather|wiki|fx|price|define|news|sun|search)\\?[A-Za-z0-9=&._~%+-]{1,1400}$")
        val INTEREST_ID = Regex("^[a-z0-9_-]{2,24}$")
        val COMMUNITY_ID = Regex("^[0-9a-f-]{36}$")
        val REQUEST_ID = Regex("^[A-Za-z0-9_-]{8,128}$")
        val B64URL = Regex("^[A-Za-z0-9_=-]{16,8192}$")
        val KNOWN_CERTIFICATIONS = setOf("cell_operator")
        val RING_ACCOUNT = Regex("^[a-f0-9]{32}$")
        val RING_CALL_ID = Regex("^call-[A-Za-z0-9_-]{22}$")
        val MESSAGE_ID = Regex("^[A-Za-z0-9_-]{8,64}$")
        val CELL_ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
        val SCHEDULE_ID = Regex("^[A-Za-z0-9_-]{22}$")

        // Unpadded URL-safe base64.
        fun ByteArray.b64(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

        /**
         * The URL decoder accepts input with or without '=' padding, so b64() output round-trips.
         * Bad characters throw IllegalArgumentException.
         */
        fun String.unb64(): ByteArray = Base64.getUrlDecoder().decode(this)
    }

    class DeviceMessage(
        val deviceId: Int,
        val registrationId: Int,
        val envelope: SignalEnvelope,
    )

    sealed interface DeviceSend {
        data object Sent : DeviceSend
        class Stale(val stale: List<Int>) : DeviceSend
        class Mismatched(val missing: List<Int>, val extra: List<Int>) : DeviceSend
    }

    class Droplet(val id: String, val state: CellFailover.DropletState)

    class ActivityRoute(val to: String, val messages: Int)
    class CellActivity(
        val id: String,
        val local: Int,
        val routes: List<ActivityRoute>,
        val tunnelMegabytes: Int? = null,
    )
    class Region(val code: String, val label: String, val lat: Double, val lon: Double)
    class CellTotals(val id: String, val messages: Long, val calls: Long, val videoCalls: Long)
    class CommunityListing(
        val id: String,
        val handle: String,
        val owner: String,
        val name: String,
        val description: String,
        val rules: CommunityRules = CommunityRules(),
        val moderators: List<String> = emptyList(),
        val profile: CommunityPublicProfile = CommunityPublicProfile.EMPTY,
        val official: Boolean = false,
        val ageGate: String? = null,
        val createdAt: Long? = null,
        val category: String? = null,
    )
    class NetworkActivity(
        val bucketMinutes: Int,
        val delayMinutes: Int,
        val from: Long,
        val to: Long,
        val cells: List<CellActivity>,
    ) {
        fun of(cellId: String): CellActivity? = cells.firstOrNull { it.id == cellId }

        /**
         * Returns 0 when either the cell or the route is absent.
         */
        fun route(from: String, to: String): Int =
            of(from)?.routes?.firstOrNull { it.to == to }?.messages ?: 0

        /**
         * Adds both directions, so route(a,b)=3 and route(b,a)=2 give 5.
         */
        fun between(a: String, b: String): Int = route(a, b) + route(b, a)

        // Sum of the cells' reported tunnel megabytes, capped at Int.MAX_VALUE;
        // null when no cell reports one.
        val tunnelMegabytesTotal: Int?
            get() = cells.mapNotNull { it.tunnelMegabytes }.takeIf { it.isNotEmpty() }
                ?.sumOf { it.toLong() }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
    }

    // Bounded parsers for the network activity, cell totals and region JSON.
    private object NetworkJson {
        val CELL_ID = Regex("^[A-Za-z0-9._-]{1,64}$")

        /** Number of AI hosts reported in "aiHosts"; 0 when absent or outside 1..16. */
        fun aiHostsOf(json: JSONObject): Int =
            (json.opt("aiHosts") as? Int)?.takeIf { it in 1..16 } ?: 0

        fun regionOf(json: JSONObject?): Region? {
            if (json == null) return null
            val code = json.optString("code", "").trim().take(40)
            val label = json.optString("label", "").trim().take(60)
            val lat = json.optDouble("lat", Double.NaN)
            val lon = json.optDouble("lon", Double.NaN)
            // Code and label are trimmed and truncated before the emptiness check.
            if (code.isEmpty() || label.isEmpty() || lat.isNaN() || lon.isNaN() ||
                lat !in -90.0..90.0 || lon !in -180.0..180.0
            ) return null
            return Region(code = code, label = label, lat = lat, lon = lon)
        }

        // Whole nonnegative megabytes, capped at 10,000,000; anything else is null.
        fun tunnelMegabytesOf(c: JSONObject): Int? =
            (c.opt("tunnelMegabytes") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && (it % 1.0) == 0.0 }
                ?.coerceAtMost(10_000_000.0)?.toInt()

        /**
         * Accepts only whole nonnegative numbers: 3.5 gives null, and 1e19 is capped to 1e18,
         * which still fits a Long.
         */
        private fun countOf(c: JSONObject, key: String): Long? =
            (c.opt(key) as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && (it % 1.0) == 0.0 }
                ?.coerceAtMost(1_000_000_000_000_000.0)?.toLong()

        // Rows with a bad or repeated id, or without any count, are skipped.
        fun totalsOf(json: JSONObject?): List<CellTotals>? {
            val cells = json?.optJSONArray("cells") ?: return null
            val seen = mutableSetOf<String>()
            // At most 200 rows are read. An id enters seen only once its row is accepted, so a
            // later row can reuse the id of a rejected one.
            return (0 until cells.length().coerceAtMost(200)).mapNotNull { index ->
                val c = cells.optJSONObject(index) ?: return@mapNotNull null
                val id = c.optString("id", "")
                if (!CELL_ID.matches(id) || id in seen) return@mapNotNull null
                val messages = countOf(c, "messages")
                val calls = countOf(c, "calls")
                val videoCalls = countOf(c, "videoCalls")
                if (messages == null && calls == null && videoCalls == null) null
                else {
                    seen.add(id)
                    // A row needs at least one count; the counts it lacks become 0.
                    CellTotals(id, messages ?: 0L, calls ?: 0L, videoCalls ?: 0L)
                }
            }
        }

        // Malformed cells and routes are dropped; counts and minutes are clamped.
        fun activityOf(json: JSONObject?): NetworkActivity? {
            if (json == null) return null
            val from = json.optLong("from", -1)
            val to = json.optLong("to", -1)
            // A missing "from" defaults to -1 and is rejected. The window must also be nonempty,
            // so from=10 with to=10 gives null.
            if (from < 0 || to <= from) return null
            val cells = json.optJSONArray("cells") ?: return null
            val parsed = (0 until cells.length().coerceAtMost(200)).mapNotNull { row ->
                val c = cells.optJSONObject(row) ?: return@mapNotNull null
                val id = c.optString("id", "")
                if (!CELL_ID.matches(id)) return@mapNotNull null
                val routes = c.optJSONArray("routes")
                val local = c.optInt("local", 0).coerceIn(0, 1_000_000)
                // When routes is null the range is empty, so routes!! is only reached for a
                // non-null array. At most 64 routes are read per cell.
                val routeRows = (0 until (routes?.length() ?: 0).coerceAtMost(64))
                    .mapNotNull { edge ->
                        val item = routes!!.optJSONObject(edge) ?: return@mapNotNull null
                        val target = item.optString("to", "")
                        val messages = item.optInt("messages", 0)
                        // Routes with a zero, negative or non-numeric count are dropped.
                        if (!CELL_ID.matches(target) || messages <= 0) null
                        else ActivityRoute(target, messages.coerceAtMost(1_000_000))
                    }
                // Duplicate cell ids are kept here; of() returns the first one.
                CellActivity(id, local, routeRows, tunnelMegabytesOf(c))
            }
            return NetworkActivity(
                bucketMinutes = json.optInt("bucketMinutes", 15).coerceIn(1, 1_440),
                delayMinutes = json.optInt("delayMinutes", 15).coerceIn(0, 1_440),
                from = from,
                to = to,
                cells = parsed,
            )
        }
    }

}
