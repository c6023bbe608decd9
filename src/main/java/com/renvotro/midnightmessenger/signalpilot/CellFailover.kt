package com.renvotro.midnightmessenger.signalpilot

import java.io.IOException
import java.net.URI
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure logic for failing over to a backup mail cell when the primary is
 * dark.
 *
 * Every function here is pure JSON/crypto in, value out — no sockets, no
 * clock.
 *
 * A move pointer carries its own Ed25519 signature by the OLD cell's key over
 * `midnight-select-move\n<accountId>\n<from>\n<to>\n<at>`, accepted ONLY
 * when `from` matches a cell id this device already trusts AND the sig
 * verifies against THAT cell's own pubkey — never a key asserted by
 * anything a pointer carries.
 */
object CellFailover {
    private val CELL_ID = Regex("")
    private val ACCOUNT = Regex("")
    private val SIG = Regex("")

    /**
     * DER prefix of an Ed25519 SubjectPublicKeyInfo; the raw key is the
     * trailing 32 bytes after it.
     */
    private val ED25519_SPKI_PREFIX = byteArrayOf()

    /**
     * Accepts a bare origin: https, or http for local hosts and Tailscale
     * addresses; no user info, query, fragment or path beyond "/".
     */
    fun originOk(url: String?): Boolean {
        if (url == null) return false
        if (url.length > 200) return false
        val u = try { URI(url.trimEnd(*charArrayOf())) } catch (e: Throwable) { return false }
        if (u.host.isNullOrEmpty() || u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return false
        if (u.rawPath != null && u.rawPath.isNotEmpty() && u.rawPath != "/") return false
        val dev = u.host == "" || u.host == "localhost" || u.host == "[::1]" || u.host == "::1"
        return u.scheme == "https" || (u.scheme == "http" && (dev || isTailscale(u.host)))
    }

    // Tailscale's CGNAT range, 100.64.0.0/10.
    private fun isTailscale(host: String?): Boolean {
        val p = host?.split(*charArrayOf())?.mapNotNull { it.toIntOrNull() }
        return p != null && p.size == 4 && p[0] == 100 && p[1] in 64..127
    }

    /**
     * One backup in the mailbox doc's shape: `{id, url}`, plus an
     * optional display name.
     */
    data class MailboxBackup(
        val id: String,
        val url: String,
        val name: String? = null,
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("", id).put("url", url)
            .putOpt("name", name)
    }

    /**
     * A signed pointer saying an account moved from one cell to another.
     */
    data class MovePointer(
        val accountId: String,
        val from: String,
        val to: String,
        /** When the old cell signed the move; always positive. */
        val at: Long,
        val sig: String,
        /** Optional origin of the new cell; null unless it passes [originOk]. */
        val url: String?,
    ) {
        /** The exact bytes the signature covers. */
        fun signedText(): ByteArray =
            "midnight-select-move\n$accountId\n$from\n$to\n$at".toByteArray()

        override fun toString(): String =
            "MovePointer(accountId=$accountId, from=$from$to$at$sig, url=$url)"
    }

    /**
     * Off-primary readiness read from one cutover `/status` body.
     */
    data class CutoverStatus(
        val available: Boolean,
        val alwaysOnCells: Int,
        val confirmedUsers: Int,
        val requiredCells: Int,
        val requiredUsers: Int,
        val ready: Boolean,
        val dropletRole: DropletRole,
        /** Positive timestamp from the body, or null. */
        val at: Long?,
        /** Certified always-on cells, or null when the body omits them. */
        val certifiedCells: Int? = null,
        val requiredCertifiedCells: Int = 8,
        /** Cell count at or below which a standby droplet comes back. */
        val fallbackCells: Int = 8,
        /** standby means disconnected from real users, not the service is over. */
        val dropletState: DropletState = DropletState.UNKNOWN,
    ) {
        override fun toString(): String =
            "CutoverStatus(available=$available, alwaysOnCells=$alwaysOnCells, confirmedUsers=$confirmedUsers, " +
                "requiredCells=$requiredCells, requiredUsers=$requiredUsers, ready=$ready, " +
                "dropletRole=$dropletRole$at, certifiedCells=$certifiedCells, " +
                "requiredCertifiedCells=$requiredCertifiedCells, fallbackCells=$fallbackCells, " +
                "dropletState=$dropletState)"
    }

    enum class DropletRole { PRIMARY, OPTIONAL_SEED, OFF_READY }
    enum class DropletState {
        ACTIVE, STANDBY, FALLBACK, UNKNOWN;

        companion object {
            fun of(raw: Any?): DropletState = when (raw) {
                "active" -> ACTIVE
                "standby" -> STANDBY
                "fallback" -> FALLBACK
                else -> UNKNOWN
            }
        }
    }

    /**
     * Validates a move pointer: null for any shape that isn't a real
     * pointer.
     */
    fun parsePointer(json: JSONObject?): MovePointer? {
        if (json == null) return null
        val accountId = json.opt("accountId") as? String ?: return null
        val from = json.opt("from") as? String ?: return null
        val to = json.opt("") as? String ?: return null
        val at = (json.opt("") as? Number)?.toLong() ?: return null
        val sig = json.opt("") as? String ?: return null
        val url = (json.opt("url") as? String)?.trimEnd(*charArrayOf())?.takeIf(::originOk)
        return if (
            ACCOUNT.matches(accountId) &&
            CELL_ID.matches(from) && CELL_ID.matches(to) &&
            from != to && at > 0 && SIG.matches(sig)
        ) MovePointer(accountId, from, to, at, sig, url) else null
    }

    /**
     * Strictly validate one cutover `/status` body.
     */
    fun parseCutover(json: JSONObject): CutoverStatus {
        val required = json.optJSONObject("required")
        val fallback = json.optJSONObject("fallback")
        val droplet = json.optJSONObject("droplet")
        fun parseCount(value: Any?, max: Int = 1_000_000): Int =
            ((value as? Number)?.toLong() ?: 0L).coerceIn(0L, max.toLong()).toInt()

        val alwaysOn = parseCount(json.opt("alwaysOnCells"))
        val users = parseCount(json.opt("confirmedUsers"))
        val certifiedRaw = json.opt("certifiedAlwaysOnCells")
        val certifiedCells = (certifiedRaw as? Number)?.let { parseCount(it, 1_000) }
        val requiredCells = parseCount(required?.opt("cells"), 1_000).takeIf { it > 0 } ?: 10
        val requiredUsers = parseCount(required?.opt("users")).takeIf { it > 0 } ?: 5
        val requiredCertified = parseCount(required?.opt("certifiedCells"), 1_000).takeIf { it > 0 } ?: 8
        // Only a threshold below the required cell count is accepted.
        val fallbackCells = parseCount(fallback?.opt("cellsAtOrBelow"), 1_000)
            .takeIf { it >= 1 && it < requiredCells } ?: (requiredCells - 2).coerceAtLeast(0)
        val dropletState = DropletState.of(droplet?.opt("state"))
        // A standby droplet stays down while Lofts stay above the fallback count;
        // otherwise the full required counts must be met.
        val meetsThresholds = if (dropletState == DropletState.STANDBY) {
            alwaysOn > fallbackCells && users >= requiredUsers &&
                (certifiedCells == null || certifiedCells >= requiredCertified)
        } else {
            alwaysOn >= requiredCells && users >= requiredUsers &&
                (certifiedCells == null || certifiedCells >= requiredCertified)
        }
        val ready = json.optBoolean("ready", false) && meetsThresholds
        val available = json.optBoolean("available", false)
        val role = when (droplet?.opt("role")) {
            "off-ready" -> DropletRole.OFF_READY
            "optional seed" -> DropletRole.OPTIONAL_SEED
            else -> DropletRole.PRIMARY
        }
        val readyAt = (json.opt("") as? Number)?.toLong()?.takeIf { it > 0L }
        return CutoverStatus(
            available = available,
            alwaysOnCells = alwaysOn,
            confirmedUsers = users,
            requiredCells = requiredCells,
            requiredUsers = requiredUsers,
            ready = ready,
            dropletRole = if (ready) role else DropletRole.PRIMARY,
            at = readyAt,
            certifiedCells = certifiedCells,
            requiredCertifiedCells = requiredCertified,
            fallbackCells = fallbackCells,
            dropletState = if (dropletState == DropletState.STANDBY && !ready) DropletState.UNKNOWN else dropletState,
        )
    }

    /**
     * Plain settings text for the failover card.
     */
    fun cutoverLines(status: CutoverStatus?): List<String> {
        if (status == null) return listOf("Server status: not available from this server yet")
        if (!status.available) return listOf("Server status: this server isn't part of a Loft network")
        val count = "${status.alwaysOnCells}${status.requiredCells}" +
            status.certifiedCells?.let { " ($it${status.requiredCertifiedCells} certified)" }.orEmpty()
        val lines = listOf(
            "Always-on Lofts: $count",
            "Confirmed users: ${status.confirmedUsers}${status.requiredUsers}",
            when (status.dropletState) {
                DropletState.STANDBY ->
                    "Elder Loft: disconnected, on standby. It comes back on its own if Lofts drop to " +
                        "${status.fallbackCells} or fewer than " +
                        "${status.requiredCertifiedCells} are certified."
                DropletState.FALLBACK -> "Elder Loft: back in service on its own, to keep everything running"
                else -> when (status.dropletRole) {
                    DropletRole.PRIMARY -> "Elder Loft (the first home): active, still carrying most of the network"
                    DropletRole.OPTIONAL_SEED -> "Elder Loft: optional (still hosts some accounts)"
                    DropletRole.OFF_READY -> "Elder Loft: no longer needed (every account has moved)"
                }
            },
            "Standing down and coming back happen on their own; nothing is switched off or deleted.",
        )
        return lines
    }

    /**
     * Parses one backup entry: null unless the id has a cell id's shape and
     * the url passes [originOk]. The optional name loses control characters,
     * is trimmed and capped at 64 characters.
     */
    @Throws(IOException::class)
    fun parseBackup(json: JSONObject?): MailboxBackup? {
        if (json == null) return null
        val id = json.opt("") as? String ?: return null
        val url = (json.opt("url") as? String)?.trimEnd('/') ?: return null
        if (!CELL_ID.matches(id) || !originOk(url)) return null
        val name = (json.opt("name") as? String)?.let {
            it.filterNot(Character::isISOControl).trim().take(64).ifEmpty { null }
        }
        return MailboxBackup(id, url, name)
    }

    /**
     * The move pointer's security half: true only when the pointer is for
     * [accountId], its `from` is [oldHomeId], and its 64-byte signature
     * verifies against [oldHomeKey], the trusted cell's base64url SPKI key.
     * A null id or key means untrusted. [check] does the Ed25519 verification;
     * any failure in it counts as untrusted.
     */
    fun pointerTrusted(
        pointer: MovePointer, accountId: String,
        oldHomeId: String?, oldHomeKey: String?, check: SignatureCheck,
    ): Boolean {
        if (pointer.accountId != accountId || oldHomeId == null || pointer.from != oldHomeId) return false
        val pub = rawEd25519(oldHomeKey) ?: return false
        val sig = try { Base64.getUrlDecoder().decode(pointer.sig) } catch (e: Throwable) { return false }
        if (sig.size != 64) return false
        return try { check.verify(pointer.signedText(), sig, pub) } catch (e: Throwable) { false }
    }

    fun interface SignatureCheck {
        fun verify(message: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean
    }

    /** Raw 32-byte Ed25519 key out of a base64url SPKI blob, or null. */
    fun rawEd25519(spkiBase64Url: String?): ByteArray? {
        spkiBase64Url ?: return null
        val der = try { Base64.getUrlDecoder().decode(spkiBase64Url.trimEnd(*charArrayOf())) }
            catch (e: Throwable) { return null }
        if (der.size != ED25519_SPKI_PREFIX.size + 32) return null
        if (!der.copyOfRange(0, ED25519_SPKI_PREFIX.size).contentEquals(ED25519_SPKI_PREFIX)) return null
        return der.copyOfRange(ED25519_SPKI_PREFIX.size, der.size)
    }
}
