package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject

/**
 * The operator console's cellOperatorStatus, parsed.
 *
 * [cells] is the `cells` array in the console's order; a response with a
 * wrong-shape cell id is refused as a whole.
 */
class OperatorStatus(
    val cells: List<OperatorCell>,
    val cellOperatorCertified: Boolean,
    /** Instant certification began. */
    val certifiedSince: Long?,
    /**
     * The console's OWN statement of the rule, carried as data and
     * length-capped.
     */
    val certificationRule: String,
    val sponsorshipBasis: String,
    val sponsorshipLast30DaysHours: Int,
    val sponsorshipStatus: String,
    /** Fleet size cap; 5 when missing from the response, clamped to 0..100. */
    val maxCells: Int,
) {
    /**
     * Recomputed on each read; keeps console order and collapses duplicate ids.
     */
    val keptLoftIds: Set<String> get() = cells.mapTo(LinkedHashSet()) { it.id }

    companion object {
        val CELL_ID = Regex("^[a-z0-9-]{3,40}$")
        // A 16-byte secret as unpadded base64url: 21 full chars plus a final
        // char whose low four bits are zero.
        val PAIRING_SECRET = Regex("^[A-Za-z0-9_-]{21}[AQgw]$")
        /**
         * Two groups of four from digits and capitals without I, L, O and U, e.g. "7K2M-9QXZ".
         */
        private val CODE = Regex("^[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}$")

        /**
         * 72 of the 720 hours in 30 days, i.e. 10%.
         */
        const val CERTIFY_HOURS_30D = 72

        // The pairing answer must be linked and name the cell that was asked for.
        fun parsePairing(json: JSONObject, askedCellId: String): OperatorPairing {
            // A missing or false "linked" throws, as does every failed check here; callers get
            // exceptions, never null.
            require(json.getBoolean("linked"))
            val cell = json.getJSONObject("cell")
            // An answer for a different cell is refused, so the result always carries the id that
            // was asked for.
            require(cell.getString("id") == askedCellId)
            // Blank or missing names become null; longer ones are cut to 64 chars.
            val name = cell.optString("name").takeIf { it.isNotBlank() }?.take(64)
            return OperatorPairing(askedCellId, name)
        }

        /**
         * Parses a link-code response: a console-minted XXXX-XXXX code and
         * the console's own expiry timestamp.
         */
        fun parseCode(json: JSONObject): OperatorLinkCode {
            val code = json.getString("code")
            require(CODE.matches(code))
            // The expiry is the console's value and is not checked against the local clock.
            return OperatorLinkCode(code, json.getLong("expiresAt"))
        }

        fun parse(json: JSONObject): OperatorStatus {
            val rawCells = json.getJSONArray("cells")
            // A fleet this large is refused outright rather than silently
            // truncated.
            require(rawCells.length() <= 50)

            val cells = ArrayList<OperatorCell>(rawCells.length())
            for (i in 0 until rawCells.length()) {
                val c = rawCells.getJSONObject(i)
                // Every cell must carry uptimeHours with all three keys; one missing key refuses
                // the whole response.
                val uptime = c.getJSONObject("uptimeHours")
                val id = c.getString("id")
                // A wrong-shape id is refused, never rendered.
                require(CELL_ID.matches(id))
                // Missing flags read as false.
                cells += OperatorCell(
                    id = id,
                    name = c.optString("name").takeIf { it.isNotBlank() }?.take(64),
                    linkedAt = c.getLong("linkedAt"),
                    known = c.optBoolean("known"),
                    online = c.optBoolean("online"),
                    probation = c.optBoolean("probation"),
                    probationEndsAt = if (c.has("probationEndsAt") && !c.isNull("probationEndsAt"))
                        c.getLong("probationEndsAt") else null,
                    uptimeHours = OperatorUptime(
                        last7Days = hours(uptime, "last7Days"),
                        last30Days = hours(uptime, "last30Days"),
                        total = hours(uptime, "total"),
                    ),
                    certified = c.optBoolean("certified"),
                )
            }

            // Both objects are required; a missing one throws and nothing is returned.
            val cert = json.getJSONObject("certification")
            val sp = json.getJSONObject("sponsorship")
            return OperatorStatus(
                cells = cells,
                cellOperatorCertified = cert.optBoolean("cellOperator"),
                certifiedSince = if (cert.has("since") && !cert.isNull("since"))
                    cert.getLong("since") else null,
                // Quoted, length-capped.
                certificationRule = cert.optString("rule").take(300),
                sponsorshipBasis = sp.optString("basis").take(40),
                sponsorshipLast30DaysHours = hours(sp, "last30DaysHours"),
                sponsorshipStatus = sp.optString("status").take(60),
                maxCells = json.optInt("maxCells", 5).coerceIn(0, 100),
            )
        }

        // The console's totals are taken as given; negative hours are
        // refused.
        private fun hours(o: JSONObject, key: String): Int {
            val h = o.getInt(key)
            // One negative figure anywhere fails the whole parse.
            require(h >= 0)
            return h
        }
    }
}
