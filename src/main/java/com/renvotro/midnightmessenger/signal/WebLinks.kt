package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Parses web links into a target route.
 *
 * Recognized forms are Loft cell links, group invite links and the `/u/<username>` and
 * `/c/<handle>` routes on the known [HOSTS]. A link that is ours but malformed resolves to
 * [Target.Invalid]; anything else returns `null`.
 */
object WebLinks {
    const val NOT_OURS = "That link isn't one Harborchat can open."
    const val NO_COMMUNITY = "That link has no valid community."
    const val NO_GROUP_LINK = "This invite link looks cut off. " +
        "Ask for the whole link (it ends with a # part)."
    const val NO_LOFT = "This Loft code looks damaged or cut off. " +
        "Refresh the code on your Loft and scan again."
    const val NO_USERNAME = "That link has no valid username."

    /** The canonical public site. */
    const val SITE = "https://harborchat.example"

    /** Hosts the web links route under. */
    val HOSTS: Set<String> = setOf(
        "harborchat.example", "www.harborchat.example",
        "relaypoint.example", "www.relaypoint.example",
    )

    sealed interface Target {
        data class User(val username: String) : Target
        data class Community(val handle: String) : Target

        /** A Loft cell link, parsed but not yet activated. */
        data class Loft(val activation: MidnightSelectLinks.CellActivation) : Target

        /** A group invite link. */
        data class GroupInvite(val parts: GroupInviteLink.Parts) : Target

        /** A link of ours that is malformed; [notice] explains why. */
        data class Invalid(val notice: String) : Target
    }

    fun parse(raw: String?): Target? {
        // Null or overlong input is treated as not ours and returns null, never Invalid.
        if (raw == null || raw.length > 512) return null
        // Loft links are checked before any percent escaping.
        loftTarget(raw.trim())?.let { return it }
        when (val group = GroupInviteLink.parse(raw)) {
            is GroupInviteLink.Parsed.Link -> return Target.GroupInvite(group.parts)
            GroupInviteLink.Parsed.Damaged -> return Target.Invalid(NO_GROUP_LINK)
            null -> Unit // not a group link: fall through to the ordinary web-host routes
        }
        val trimmed = raw.trim()
        // A lone '%' would make URI throw, so it is escaped first: "a%zz" becomes "a%25zz", while
        // "%41" is left as it is.
        val escaped = trimmed.replace(Regex("%(?![0-9A-Fa-f]{2})"), "%25")
        val uri = runCatching { URI(escaped) }.getOrNull() ?: return null

        if (uri.scheme?.lowercase() != "https") return null
        if (uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in HOSTS) return null
        // A port of -1 means none was given; only that or an explicit 443 passes.
        if (uri.port != -1 && uri.port != 443) return null

        // Dropping empty pieces makes "//u//alice/" route the same as "/u/alice".
        val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return null

        val kind = segments[0]
        if (kind != "u" && kind != "c") return null
        // An undecodable segment is kept as it came and then fails validation.
        val identity = segments.getOrNull(1)?.let { encoded -> normalized(percentDecoded(encoded) ?: encoded) }

        if (kind == "u") {
            return if (identity != null && isValidUsername(identity)) Target.User(identity) else Target.Invalid(NO_USERNAME)
        }
        // Community handles are checked with the same rules as usernames.
        return if (identity != null && isValidUsername(identity)) Target.Community(identity) else Target.Invalid(NO_COMMUNITY)
    }

    /**
     * Recognizes Loft cell links (the deep link and the HTTPS route). A matching link that does
     * not parse becomes [Target.Invalid]; a non-matching string returns `null`.
     */
    private fun loftTarget(trimmed: String): Target? {
        val isLoft = trimmed.startsWith("relaypoint://cell", ignoreCase = true) ||
            trimmed.startsWith("midnightselect://cell", ignoreCase = true) ||
            trimmed.matches(Regex("^https://(?:www\\.)?harborchat\\.example/cell(?:[#?/].*)?$", RegexOption.IGNORE_CASE))
        if (!isLoft) return null
        // Drop the `www.` so the cell parser sees a single canonical host.
        val normalized = if (trimmed.startsWith("https://www.", ignoreCase = true))
            "https://" + trimmed.substring("https://www.".length) else trimmed
        MidnightSelectLinks.parseCell(normalized)?.let { return Target.Loft(it) }
        return Target.Invalid(NO_LOFT)
    }

    /**
     * ROOT locale keeps lowercasing the same on every device, and only one leading '@' is removed.
     */
    fun normalized(value: String): String = value.trim().lowercase(Locale.ROOT).removePrefix("@")

    fun isValidUsername(name: String): Boolean {
        // The range is inclusive; "a.b" passes, while ".ab", "ab." and "a..b" fail below.
        if (name.length !in 3..32) return false
        for (ch in name) {
            val ok = ch in 'a'..'z' || ch in '0'..'9' || ch == '_' || ch == '.'
            if (!ok) return false
        }
        if (name.startsWith('.') || name.endsWith('.') || name.contains("..")) return false
        return true
    }

    /** Decodes `%XX` escapes as UTF-8; returns `null` for a broken escape or invalid UTF-8. */
    internal fun percentDecoded(text: String): String? {
        if ('%' !in text) return text
        val bytes = ByteArrayOutputStream()
        var index = 0
        while (index < text.length) {
            val char = text[index]
            if (char == '%') {
                // A '%' needs two more characters, so "ab%4" returns null.
                if (index + 3 > text.length) return null
                val hex = text.substring(index + 1, index + 3)
                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
                bytes.write(hex.toInt(16))
                index += 3
            } else {
                // Plain characters go in as UTF-8 bytes so they decode together with the escaped
                // bytes.
                bytes.write(char.toString().toByteArray(Charsets.UTF_8))
                index += 1
            }
        }
        // REPORT makes bad sequences throw instead of becoming U+FFFD, and that throw becomes
        // null. "%C3%A9" gives "é", while a lone "%C3" gives null.
        return runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString()
        }.getOrNull()
    }
}
