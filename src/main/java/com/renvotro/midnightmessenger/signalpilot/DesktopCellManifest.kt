package com.renvotro.midnightmessenger.signalpilot

import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The desktop-cell "what's new + where to download" manifest. Parsed fail-closed: schema 1,
 * semver-ish version, strict RFC3339 instant, 1 to 8 downloads, every download URL on an
 * allow-listed host (and canonicalized), SHA-256/size present, and all text stripped of control
 * chars and length-capped.
 */
class DesktopCellManifest(
    val version: String,
    val releasedAt: Instant,
    /** The download page (allow-listed, canonicalized). */
    val page: String,
    val downloads: List<Download>,
    /** What's-new lines, plain text, length-capped. */
    val whatsNew: List<String>,
) {
    class Download(
        val platform: String,
        val label: String,
        val url: String,
        val sha256: String,
        val bytes: Long,
    )

    companion object {
        const val HOST = "downloads.example"
        const val PATH = "/download/latest.json"
        const val PAGE = "https://$HOST/download/"
        const val MAX_WHATS_NEW = 12
        const val MAX_LINE = 400

        private val VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z.+-]{0,39}$")
        private val SHA256 = Regex("^[0-9a-fA-F]{64}$")
        /**
         * Only a Z suffix passes, so offsets are rejected. Instant.parse can still throw on values
         * like month 13, which yields null.
         */
        private val RELEASED = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d{1,9})?Z$""")
        private val TOKEN = Regex("^[a-z0-9][a-z0-9-]{0,31}$")

        /** A download URL is acceptable iff https, exactly on an allow-listed host, default port,
         * path /download/..., no query/userinfo/fragment, no traversal or escapes. */
        fun isDownloadUrl(url: String): Boolean {
            if (url.length > 300) return false
            if (url.any { it.isWhitespace() || it.isISOControl() }) return false
            val u = runCatching { URI(url) }.getOrNull() ?: return false
            // An opaque URI such as "mailto:x" has no path and is rejected.
            val path = u.rawPath ?: return false
            return u.scheme == "https" &&
                (u.host == HOST || u.host == "downloads-mirror.example") &&
                u.rawUserInfo == null &&
                u.port == -1 &&
                u.rawQuery == null &&
                u.rawFragment == null &&
                path.startsWith("/download/") &&
                !path.contains("..") &&
                !path.contains("//") &&
                !path.contains("%") &&
                !path.contains("\\")
        }

        /** Replace control and whitespace chars with spaces, collapse runs, cap the length. */
        private fun plain(raw: String, max: Int): String? {
            val noCtl = raw.map { if (it.isISOControl() || it.isWhitespace()) ' ' else it }.joinToString("")
            val squashed = noCtl.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
            // Trim after take, because the cut can end on a space. For example, "a\n\tb  c"
            // becomes "a b c". All-blank input gives null.
            return squashed.take(max).trim().ifEmpty { null }
        }

        fun parse(text: String): DesktopCellManifest? = runCatching { JSONObject(text) }.getOrNull()?.let(::parse)

        fun parse(json: JSONObject): DesktopCellManifest? = runCatching {
            // runCatching is inline, so each `return null` leaves parse directly. A missing key
            // makes get throw, which is caught and also yields null. Only an integer 1 matches;
            // "1" or 1.0 fail.
            if (json.get("schema") != 1) return null
            val version = json.get("version") as? String ?: return null
            if (!VERSION.matches(version)) return null
            val released = (json.get("releasedAt") as? String)?.takeIf { RELEASED.matches(it) } ?: return null
            val releasedAt = Instant.parse(released)

            val pageRaw = json.get("page") as? String ?: return null
            if (!isDownloadUrl(pageRaw)) return null
            val page = RelayHosts.canonical(pageRaw)

            val arr = json.get("downloads") as? JSONArray ?: return null
            if (arr.length() !in 1..8) return null
            val downloads = (0 until arr.length()).map { i ->
                val d = arr.get(i) as? JSONObject ?: return null
                val platform = d.get("platform") as? String ?: return null
                if (!TOKEN.matches(platform)) return null
                val label = plain(d.get("label") as? String ?: return null, 60) ?: return null
                val url = d.get("url") as? String ?: return null
                if (!isDownloadUrl(url)) return null
                val sha = d.get("sha256") as? String ?: return null
                if (!SHA256.matches(sha)) return null
                // toLong truncates fractions, so 12.9 becomes 12.
                val bytes = (d.get("bytes") as? Number ?: return null).toLong()
                if (bytes !in 1..1_000_000_000) return null
                Download(platform, label, RelayHosts.canonical(url), sha.lowercase(), bytes)
            }

            // whatsNew is optional; anything present that is not a list of strings fails the parse.
            val whatsNew = when (val wn = json.opt("whatsNew")) {
                // opt gives null only for an absent key. An explicit JSON null arrives as
                // JSONObject.NULL and fails via else. Entries past MAX_WHATS_NEW are dropped, not
                // rejected.
                null -> emptyList()
                is JSONArray -> (0 until minOf(wn.length(), MAX_WHATS_NEW)).map { i ->
                    plain(wn.get(i) as? String ?: return null, MAX_LINE) ?: return null
                }
                else -> return null
            }
            DesktopCellManifest(version, releasedAt, page, downloads, whatsNew)
        }.getOrNull()
    }
}
