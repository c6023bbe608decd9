/*
 * Builds and checks the identifiers and text an owner works with: a short owner tag hashed from a
 * 32-byte public key, newline-joined messages that carry that tag, normalised setup codes and a
 * key = value setup file. The parsing half turns server JSON into OwnerSetupCode and OwnerCells
 * values. It drops or defaults malformed optional fields, but throws on a bad code, cell id or
 * owner tag, an over-long cell list or negative metered dust. ownerTag relies on base32Lower, and
 * parseCells hands each cell and the sponsorship block to private helpers that share the optTime
 * and hours extensions.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/** Owner-side helpers: owner tags, signed messages, setup codes and parsing of the owner's cells. */
object CellOwners {
    /**
     * Lowercase RFC 4648 base32 alphabet, where each 5-bit value picks its character by index.
     */
    private const val BASE32 = "abcdefghijklmnopqrstuvwxyz234567"
    /**
     * Hashed ahead of the key, so the tag is not simply the SHA-256 of the key itself; changing
     * this text changes every tag.
     */
    private const val TAG_DOMAIN = "midnight-select/owner-tag/v1\n"

    /** `o-` + base32(sha256(domain || pub))[:26]. */
    val OWNER_TAG = Regex("^o-[a-z2-7]{26}$")
    /**
     * 43 base64url characters carry 258 bits, so for exactly 32 bytes the last character's two low
     * bits must be zero, which the final character class enforces.
     */
    val OWNER_PUB = Regex("^[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]$") // 32 bytes, base64url
    val CELL_ID   = OperatorStatus.CELL_ID
    const val TREASURY_NOT_SET_UP = "treasury_not_set_up"

    /** Derives the owner tag from the raw 32-byte owner public key. */
    fun ownerTag(ownerPubRaw: ByteArray): String {
        require(ownerPubRaw.size == 32) { "owner key must be 32 bytes" }
        val d = MessageDigest.getInstance("SHA-256")
        d.update(TAG_DOMAIN.toByteArray(Charsets.UTF_8))
        d.update(ownerPubRaw)
        // A 32-byte digest encodes to 52 characters; keeping the first 26 keeps 130 bits and
        // matches OWNER_TAG.
        return "o-" + base32Lower(d.digest()).substring(0, 26)
    }

    /** Lowercase base32, no padding. */
    fun base32Lower(bytes: ByteArray): String {
        // Capacity is the unpadded output length rounded up, e.g. 32 bytes give (256 + 4) / 5 =
        // 52.
        val sb = StringBuilder((bytes.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(BASE32[(buffer ushr (bits - 5)) and 31])
                bits -= 5
                // Masking drops the 5 bits just emitted, so at most 4 bits carry over and the
                // buffer stays within 12 bits.
                buffer = buffer and ((1 shl bits) - 1)
            }
        }
        // Leftover bits are zero-padded on the right into one last character, e.g. a single
        // leftover bit 1 becomes value 16, 'q'.
        if (bits > 0) sb.append(BASE32[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    /**
     * Newline-joined text with a versioned first line; any change to wording, order or separators
     * changes the exact bytes produced.
     */
    fun registerMessage(ownerTag: String, issuedAt: Long) =
        "midnight-select/owner-register/v1\n$ownerTag\n$issuedAt"

    /**
     * Same layout as registerMessage, with the cell id placed before the owner tag.
     */
    fun bindingMessage(cellId: String, ownerTag: String, issuedAt: Long) =
        "midnight-select/cell-owner/v1\n$cellId\n$ownerTag\n$issuedAt"

    /** Accepts `MSC-xxxx-xxxx-xxxx` or the bare 12-character body, in any case and with any
     *  whitespace or dashes; `I` and `L` are read as `1`, `O` as `0`. Anything else is `null`. */
    fun formatSetupCode(raw: String?): String? {
        // Length is capped at 48 before stripping, so oversized input is rejected before any regex
        // runs.
        val s = raw?.takeIf { it.length <= 48 }?.uppercase(Locale.ROOT)
            ?.replace(Regex("[\\s-]"), "") ?: return null
        val body0 = if (s.startsWith("MSC")) s.substring(3) else s
        // Look-alike letters are mapped before validation, so a typed 'o' is accepted as 0, while
        // U, which the alphabet lacks, still fails.
        val body = body0.replace('I', '1').replace('L', '1').replace('O', '0')
        if (!body.matches(Regex("^[0-9A-HJKMNP-TV-Z]{12}$"))) return null
        // Example: "msc-abcd efgh-jk1o" strips to ABCDEFGHJK1O, maps to ABCDEFGHJK10 and is
        // returned as MSC-ABCD-EFGH-JK10.
        return "MSC-${body.substring(0, 4)}-${body.substring(4, 8)}-${body.substring(8)}"
    }

    /** Builds the flat `key = value` setup file for the SD card's boot partition. */
    fun setupFile(setupCode: String, wifiName: String?, wifiPassword: String?, wifiCountry: String?): String {
        // Strip line breaks and surrounding blanks so each value stays on its own line.
        fun clean(s: String?): String = s?.replace("\r", "")?.replace("\n", "")?.trim() ?: ""
        val name = clean(wifiName)
        val password = clean(wifiPassword)
        // A null or blank value still writes its key, just with an empty value.
        val country = clean(wifiCountry).uppercase(Locale.ROOT)
        return buildString {
            appendLine("# CarrierMSG Loft setup")
            appendLine("#")
            appendLine("# Made by the CarrierMSG app. Copy this file onto the SD card's boot drive (\"bootfs\"),")
            appendLine("# replacing the carriermsg-loft.txt that is already there. Then eject the card, put it in your Pi")
            appendLine("# and plug in the power. On first start the Pi reads this file, then blanks the Wi-Fi password")
            appendLine("# and the setup code so they don't stay on the card.")
            appendLine()
            appendLine("setup_code = $setupCode")
            appendLine()
            appendLine("wifi_name = $name")
            appendLine("wifi_password = $password")
            appendLine("# Two-letter country code, needed for Wi-Fi channels (US, GB, DE, FR, CA, AU, ...)")
            appendLine("wifi_country = $country")
            appendLine()
            appendLine("status_page = yes")
            appendLine("led = yes")
        }
    }

    fun parseSetupCode(json: JSONObject): OwnerSetupCode {
        // A missing key or malformed code throws, so callers never receive an unnormalised code.
        val code = requireNotNull(formatSetupCode(json.getString("code")))
        val expiresAt = json.getLong("expiresAt")
        // Zero or negative expiry fails with IllegalArgumentException.
        require(expiresAt > 0)
        return OwnerSetupCode(code, expiresAt)
    }

    fun parseCells(json: JSONObject): OwnerCells {
        // optString yields an empty string for a missing key, which is treated as no tag; a
        // present tag must match OWNER_TAG or parsing fails.
        val tag = json.optString("ownerTag").ifEmpty { null }
        require(tag == null || OWNER_TAG.matches(tag))
        val arr = json.getJSONArray("cells")
        // More than 50 cells rejects the whole response, as does any single cell that parseCell
        // refuses.
        require(arr.length() <= 50)
        val cells = (0 until arr.length()).map { parseCell(arr.getJSONObject(it)) }
        val sponsorship = json.optJSONObject("sponsorship")?.let(::parseSponsorship)
        // Offline alerts default to on when the block or the flag is missing.
        val offline = json.optJSONObject("alerts")?.optBoolean("offline", true) ?: true
        return OwnerCells(tag, cells, sponsorship, offline)
    }

    private fun parseCell(c: JSONObject): OwnerCell {
        val health = c.optJSONObject("health")
        val ut = c.optJSONObject("uptimeHours")
        // The id is the only required cell field; a missing or ill-formed id throws and fails the
        // enclosing parseCells.
        val id = c.getString("id").also { require(CELL_ID.matches(it)) }
        // A code of the wrong shape falls back to the one derived from the id.
        val code = c.optString("code").takeIf { it.matches(Regex("^[0-9A-Z·]{4,8}$")) }
            ?: CellCodes.code(id)
        // Unknown device names fall back to desktop, whereas an unknown model becomes null.
        val device = c.optString("device").takeIf { it in DEVICES } ?: "desktop"
        val model = c.optString("model").takeIf { it in MODELS }
        // Display only; dropped when it doesn't fit the expected shape.
        val version = c.optString("version").takeIf { it.matches(Regex("^[0-9A-Za-z.+-]{1,32}$")) }
        // Missing booleans read as false; a missing health block leaves all three health flags
        // false, and a missing uptimeHours block gives zero for every period through hours.
        return OwnerCell(
            id = id,
            code = code,
            device = device,
            model = model,
            version = version,
            online = c.optBoolean("online"),
            lastSeenAt = c.optTime("lastSeenAt"),
            since = c.optTime("since"),
            relaying = c.optBoolean("relaying"),
            attested = c.optBoolean("attested"),
            needsAttestation = c.optBoolean("needsAttestation"),
            attestationIssuedAt = c.optTime("issuedAt"),
            memPressure = health?.optBoolean("memPressure") ?: false,
            diskLow = health?.optBoolean("diskLow") ?: false,
            underVoltage = health?.optBoolean("underVoltage") ?: false,
            uptimeHours = OperatorUptime(
                ut.hours("last7Days"), ut.hours("last30Days"), ut.hours("total")),
            probation = c.optBoolean("probation"),
            certified = c.optBoolean("certified"),
            eligible = c.optBoolean("eligible"),
        )
    }

    private fun parseSponsorship(s: JSONObject): OwnerSponsorship {
        // Free-text fields are truncated, basis to 40 characters and status to 60, instead of
        // being rejected.
        val basis = s.optString("basis").take(40)
        val eligible = s.optBoolean("eligible")
        val hours = s.optInt("last30DaysHours", 0).coerceAtLeast(0)
        // Cap is null when the key is absent or JSON null, and a negative cap is clamped to 0.
        val cap = if (s.has("capHoursPer30Days") && !s.isNull("capHoursPer30Days"))
            s.getInt("capHoursPer30Days").coerceAtLeast(0) else null
        val dust = if (s.has("meteredDust") && !s.isNull("meteredDust"))
            // Unlike the other numbers, a negative or NaN dust value throws rather than being
            // clamped.
            s.getDouble("meteredDust").also { require(it >= 0 && !it.isNaN()) } else null
        return OwnerSponsorship(basis, eligible, hours, cap, dust, s.optString("status").take(60))
    }

    /**
     * Absent, null or non-positive times all become null; a non-numeric value makes getLong throw.
     */
    private fun org.json.JSONObject.optTime(key: String): Long? =
        if (has(key) && !isNull(key)) getLong(key).takeIf { it > 0 } else null

    /**
     * Accepts a null receiver so a missing block reads as 0 hours; negative counts clamp to 0.
     */
    private fun org.json.JSONObject?.hours(key: String): Int =
        this?.optInt(key, 0)?.coerceAtLeast(0) ?: 0

    /**
     * Allowed values checked by parseCell; anything else is replaced or dropped there.
     */
    val DEVICES = setOf("desktop", "raspberry-pi", "server")
    val MODELS  = setOf("pi5", "pi4", "pi400", "pi3", "pizero2", "other")
}
