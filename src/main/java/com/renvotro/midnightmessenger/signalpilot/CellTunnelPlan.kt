package com.renvotro.midnightmessenger.signalpilot

import kotlin.random.Random
import org.json.JSONObject

/**
 * Parses and validates a plan of Cells and picks an entry Cell for a session. The plan is candidate
 * data only: it can change which Cell is used as the entry hop, while the home Cell is always the one
 * matching the configured relay.
 */
object CellTunnelPlan {
    const val PROTOCOL = "midnight-tunnel"
    const val MAX_CELLS = 200
    const val MAX_JSON_CHARS = 65_536
    private val ID = Regex("")
    private val HOST = Regex("")

    /** A Cell as the phone sees it (already canonicalized to origin form). */
    data class Cell(val id: String, val name: String?, val url: String, val host: String, val port: Int, val region: String?)

    /**
     * Parse a plan into the sane, de-duplicated Cell list. A malformed ENTRY is skipped, never fatal;
     * a missing or garbled plan yields null. Only `https://host` origins are accepted — no path, no
     * credentials.
     */
    fun parse(json: String?): List<Cell>? {
        if (json == null || json.length > MAX_JSON_CHARS) return null
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (root.optString("protocol") != PROTOCOL) return null
        val array = root.optJSONArray("cells") ?: return null
        val out = ArrayList<Cell>()
        val ids = HashSet<String>()
        for (i in 0 until minOf(array.length(), MAX_CELLS)) {
            val cell = array.optJSONObject(i) ?: continue
            val id = cell.opt("") as? String ?: continue
            if (!ID.matches(id) || id in ids) continue
            val origin = origin(cell.opt("url") as? String) ?: continue
            ids += id
            out += Cell(
                id = id,
                name = text(cell.opt("name"), 64),
                url = origin.first,
                host = origin.second,
                port = origin.third,
                region = text(cell.opt("region"), 40),
            )
        }
        return out
    }

    fun origin(raw: String?): Triple<String, String, Int>? {
        val value = raw ?: return null
        if (value.length > 300) return null
        val uri = runCatching { java.net.URI(value) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https" ||
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            (uri.rawPath != null && uri.rawPath != "" && uri.rawPath != "/")
        ) return null
        val host = uri.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
        if (!HOST.matches(host) || host.startsWith(".") || host.contains("..")) return null
        val port = if (uri.port == -1) 443 else uri.port
        if (port !in 1..65535) return null
        return Triple("https://$host${if (port == 443) "" else ":$port"}", host, port)
    }

    /** The HOME Cell of a tunnel relay — the plan entry whose host is the current relay's host — or null if
     *  the relay isn't in the plan. */
    fun home(cells: List<Cell>, relayUrl: String): Cell? {
        val relayHost = hostOf(relayUrl) ?: return null
        return cells.firstOrNull { RelayHosts.canonicalHost(it.host) == relayHost }
    }

    /** The plan entries OTHER than home — the valid entry Cells. */
    fun entries(cells: List<Cell>, relayUrl: String): List<Cell> {
        val home = home(cells, relayUrl) ?: return emptyList()
        return cells.filter { it.id != home.id && RelayHosts.canonicalHost(it.host) != RelayHosts.canonicalHost(home.host) }
    }

    fun usable(cells: List<Cell>, relayUrl: String): Boolean = entries(cells, relayUrl).isNotEmpty()

    /**
     * Pick the entry Cell for this session. Prefers a DIFFERENT region than home, avoids cells in
     * [avoid], and randomizes among the survivors; if every entry is avoided it degrades to "any", and
     * it returns null only when there is no home or no entries at all.
     */
    fun choose(cells: List<Cell>, relayUrl: String, random: Random = Random.Default, avoid: Set<String> = emptySet()): Plan? {
        val home = home(cells, relayUrl) ?: return null
        val entries = entries(cells, relayUrl)
        if (entries.isEmpty()) return null
        val untried = entries.filter { it.id !in avoid }.ifEmpty { entries }
        val differentRegion = untried.filter { home.region != null && it.region != null && it.region != home.region }
        val candidates = differentRegion.ifEmpty { untried }
        return Plan(home = home, entry = candidates[random.nextInt(candidates.size)])
    }

    data class Plan(val home: Cell, val entry: Cell)

    fun hostOf(relayUrl: String): String? = runCatching {
        RelayHosts.canonicalHost(java.net.URI(relayUrl).host)
    }.getOrNull()

    private fun text(value: Any?, max: Int): String? {
        val clean = (value as? String)?.map { if (it.isISOControl() || it.isWhitespace()) ' ' else it }
            ?.joinToString("")?.split(*charArrayOf())?.filter { it.isNotEmpty() }?.joinToString(" ") ?: return null
        return clean.take(max).trim().ifEmpty { null }
    }
}
