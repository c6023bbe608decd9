package com.renvotro.midnightmessenger.signalpilot

import java.net.URI
import java.util.Base64
import org.json.JSONObject

/**
 * Link previews: URL extraction from message text, validation of peer-supplied previews, and
 * metadata scraping from fetched HTML.
 */
object LinkPreviews {

    /** Cap on the decoded thumbnail bytes accepted from a peer. */
    const val MAX_JPEG = 30 * 1024

    /** Defensive caps on what arrives from a page or a peer. */
    const val MAX_TITLE = 200
    const val MAX_DESCRIPTION = 300
    const val MAX_URL = 2048

    /** Leading wrappers trimmed before the scheme check. */
    private const val LEADING = "(<[\"'"
    private const val TRAILING = ".,!?;:)]}>'\""

    /**
     * Every URL in [text] worth previewing, in order, de-duplicated. Only explicit `https://` links: a
     * bare domain is ambiguous as a preview target, and plaintext `http://` is refused.
     */
    fun urlsIn(text: String): List<String> = text.split(Regex("\\s+"))
        .map { it.trimStart { ch -> ch in LEADING } }
        .mapNotNull { token ->
            if (!token.startsWith("https://")) return@mapNotNull null
            val cleaned = token.dropLastWhile { it in TRAILING }
            if (isPreviewUrl(cleaned)) cleaned else null
        }
        .distinct()

    /**
     * Whether an edited message still previews the URL it was sent with. Removing the URL drops the
     * preview.
     */
    fun afterEdit(preview: LinkPreview?, newText: String): LinkPreview? =
        if (preview != null && preview.url in urlsIn(newText)) preview else null

    /** The first previewable URL in [text], if any. */
    fun firstUrl(text: String): String? = urlsIn(text).firstOrNull()

    /**
     * Strict-enough sanity gate for an `https` URL: parses, has a host, no embedded credentials, no
     * control characters. Not a general-purpose URL validator.
     */
    fun isPreviewUrl(url: String): Boolean {
        if (url.length <= "https://".length || url.length > MAX_URL) return false
        if (!url.startsWith("https://")) return false
        // Rejects spaces, control characters and every non-ASCII character, so a host or path
        // containing raw Unicode is refused rather than normalised.
        if (url.any { it.code < 0x21 || it.code >= 0x7F }) return false
        // The authority is cut out by hand before `URI` parsing, so an `@` anywhere in it is
        // refused even where `URI` would parse it as a host.
        val authority = url.removePrefix("https://").takeWhile { it != '/' && it != '?' && it != '#' }
        if (authority.isEmpty() || '@' in authority) {
            return false
        }
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.rawUserInfo == null
    }

    /** Extracted page metadata, before it has been turned into a card. */
    class Scraped(
        val title: String?,
        val description: String?,
        /** Resolved against the page URL. */
        val imageUrl: String?,
    )

    /**
     * Rebuild and validate a peer-supplied preview. A missing or invalid url yields null; an invalid
     * title, description or thumbnail is dropped. The declared url must be a valid https url AND one of
     * the URLs actually present in [text], so a sender cannot attach a preview object describing a URL
     * the body never mentions.
     */
    fun fromJson(json: JSONObject?, text: String): LinkPreview? {
        if (json == null) return null
        val url = json.optString("url")
        /**
         * A missing "url" key fails `isPreviewUrl`. The second check ties the preview to a link
         * the body really contains.
         */
        if (!isPreviewUrl(url) || url !in urlsIn(text)) return null
        val title = json.optString("title").takeIf { ProfileDetails.isText(it, MAX_TITLE) }
        val description = json.optString("description")
            .takeIf { ProfileDetails.isText(it, MAX_DESCRIPTION) }
        // Optional thumbnail: base64 JPEG, kept only if it decodes and fits the cap.
        val jpeg = json.optString("jpeg").takeIf { it.isNotEmpty() }
            ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() && it.size <= MAX_JPEG }
        return LinkPreview(url = url, title = title, description = description, jpeg = jpeg)
    }

    // --- scraping -----------------------------------------------------------------------------------

    /**
     * Pull plausible OpenGraph / `<title>` metadata out of a page. Tolerant of malformed HTML; never
     * interprets what it finds, so a hostile page can at worst produce junk the caps then bound.
     */
    fun parseHtml(html: String, pageUrl: String): Scraped {
        val meta = mutableMapOf<String, String>()
        META.findAll(html).forEach { m ->
            val attrs = ATTR.findAll(m.value).associate {
                // Attribute names are lowercased so `PROPERTY=` matches. The value comes from
                // whichever quoted or bare group matched.
                it.groupValues[1].lowercase() to (
                    it.groups[3]?.value ?: it.groups[4]?.value ?: it.groups[5]?.value ?: ""
                    )
            }
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: return@forEach
            val content = attrs["content"] ?: return@forEach
            // `putIfAbsent` lets the first tag win when a page repeats a key.
            meta.putIfAbsent(key, decodeEntities(content))
        }
        val title =
            meta["og:title"] ?: meta["twitter:title"]
                ?: TITLE.find(html)?.groupValues?.get(1)?.let { decodeEntities(it) }
        val description = meta["og:description"] ?: meta["description"] ?: meta["twitter:description"]
        val image =
            meta["og:image:secure_url"] ?: meta["og:image"] ?: meta["og:image:url"] ?: meta["twitter:image"]
        return Scraped(
            title = clean(title, MAX_TITLE),
            description = clean(description, MAX_DESCRIPTION),
            imageUrl = image?.trim()?.let { resolve(pageUrl, it) },
        )
    }

    /** Resolve [target] against [base], returning a SCHEME-CHECKED url or null. */
    fun resolve(base: String, target: String): String? = runCatching {
        // Relative image paths such as "/img.png" resolve against the page. The result still has
        // to pass `isPreviewUrl`, so an `http` image is dropped.
        val resolved = URI(base).resolve(target.trim()).toString()
        if (isPreviewUrl(resolved)) resolved else null
    }.getOrNull()

    /** Decode the handful of named entities plus numeric ones; everything else passes through. */
    private fun decodeEntities(text: String): String =
        text.replace(Regex("&(#x[0-9a-fA-F]{1,6}|#[0-9]{1,7}|amp|lt|gt|quot|apos|nbsp|#39);")) {
            when (val name = it.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos", "#39" -> "'"
                "nbsp" -> " "
                else -> {
                    val code = if (name.startsWith("#x")) name.drop(2).toIntOrNull(16)
                    else name.drop(1).toIntOrNull()
                    // Rejects C0 controls, surrogate halves and values past U+10FFFF, which
                    // `Character.toChars` would throw on. Rejected codes become a space, not
                    // nothing.
                    if (code != null && code in 0x20..0x10FFFF && code !in 0xD800..0xDFFF) {
                        String(Character.toChars(code))
                    } else {
                        " "
                    }
                }
            }
        }

    /**
     * Display-safe: replace whitespace and C0/C1 controls (plus U+2028/U+2029) with spaces, collapse
     * runs of spaces, cap length without splitting a surrogate pair.
     */
    fun clean(raw: String?, max: Int): String? {
        val stripped = raw?.map {
            if (it.isWhitespace() || it < ' ' || it == '\u007f' || (it >= '\u0080' && it < '\u00a0') ||
                it == '\u2028' || it == '\u2029'
            ) ' ' else it
        }?.joinToString("")?.replace(Regex(" {2,}"), " ")?.trim() ?: return null
        if (stripped.isEmpty()) return null
        if (stripped.length <= max) return stripped
        // `max - 1` leaves room for the ellipsis, e.g. max 200 gives 199 characters plus "…" =
        // 200.
        val cut = stripped.take(max - 1).trimEnd()
        // A cut ending on a high surrogate would leave half a pair, so that char goes too.
        val safe = if (cut.isNotEmpty() && cut.last().isHighSurrogate()) cut.dropLast(1) else cut
        return "$safe…"
    }

    private val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTR = Regex(
        "([A-Za-z][A-Za-z0-9:_-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))",
    )
    /**
     * The lazy match is bounded to 2000 characters, so a longer title falls back to no `<title>`
     * at all.
     */
    private val TITLE = Regex("<title[^>]*>([\\s\\S]{0,2000}?)</title>", RegexOption.IGNORE_CASE)
}
