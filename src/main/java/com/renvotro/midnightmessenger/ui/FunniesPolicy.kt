package com.renvotro.midnightmessenger.ui

import org.json.JSONObject

/**
 * Pure decisions and the strict parser for the funnies surface. Everything here is fail-closed: an unparseable
 * document, or one whose image is not on the site, renders nothing.
 */
object FunniesPolicy {
    const val ARCHIVE_PAGE = "https://strips.example/funnies/archive"
    const val LATEST_URL = "https://strips.example/comics/latest.json"
    const val SITE = "https://strips.example"

    /** Minimum time between fetches of the latest strip. */
    const val REFRESH_MS: Long = 6 * 60 * 60 * 1000L

    /** A strip is hidden this long after it arrived. */
    val LIFETIME_MS: Long = 24 * 60 * 60 * 1000L
    const val MAX_JSON_BYTES = 64 * 1024
    const val MAX_IMAGE_BYTES = 6 * 1024 * 1024

    /** Clock skew / backwards clock must never strand a hidden strip on screen. */
    fun visible(arrivedAtMs: Long, nowMs: Long): Boolean {
        // A non-positive arrival time, or a clock earlier than arrival, hides the strip instead of
        // keeping it up.
        if (arrivedAtMs <= 0L || nowMs < arrivedAtMs) return false
        // Example: arrived at 1,000 ms, it is shown through 86,400,999 and hidden from 86,401,000.
        return nowMs - arrivedAtMs < LIFETIME_MS
    }

    /** Resolves a site path (single leading '/') to a full site URL, passes through a URL already on the site, or returns null for anything else. */
    fun siteUrl(path: String?): String? {
        val p = path?.trim() ?: ""
        if (p.startsWith("/") && !p.startsWith("//")) return SITE + p
        // The trailing slash in the prefix stops a host that merely begins with the site name from
        // passing.
        if (p.startsWith("$SITE/")) return p
        return null
    }

    /** Accepts only an absolute https URL shorter than 600 characters. */
    fun httpsUrl(url: String?): String? {
        val u = url?.trim() ?: return null
        if (!u.startsWith("https://")) return null
        if (u.length >= 600) return null
        return u
    }

    /**
     * Parses the manifest strip. Returns null (render nothing) on ANY malformation, an image not on the site, or a missing or non-positive number or a blank title. A missing label degrades to "Illustration".
     */
    fun parse(json: String): FunniesStrip? = try {
        val obj = JSONObject(json)
        val source = obj.optJSONObject("source")
        // getInt and getString throw when the key is missing, and the catch below turns that into
        // null.
        val number = obj.getInt("number")
        val series = obj.optString("series", "The Loft Brigade")
        val title = obj.getString("title").take(120)
        val date = obj.optString("date")
        val image = siteUrl(obj.getString("image")) ?: return null
        // An absent or off-site webp only becomes null and does not reject the strip.
        val imageWebp = siteUrl(obj.optString("imageWebp").ifEmpty { null })
        val width = obj.optInt("width")
        val height = obj.optInt("height")
        val alt = obj.optString("alt").take(1200)
        val label = obj.optString("label", "Illustration").take(40)
        val trueStory = obj.optString("trueStory").takeIf { it.isNotBlank() }?.take(400)
        val creditName = source?.optString("name")?.takeIf { it.isNotBlank() }?.take(120)
        val creditUrl = httpsUrl(source?.optString("url"))
        // The number and title checks run on the built strip, so a failure still yields null.
        FunniesStrip(
            number,
            series,
            title,
            date,
            image,
            imageWebp,
            width,
            height,
            alt,
            label,
            trueStory,
            creditName,
            creditUrl,
        ).takeIf { it.number > 0 && it.title.isNotBlank() }
    } catch (_: Throwable) {
        null
    }

    /** A strip is new only if its number is above the last one seen. */
    fun isNew(number: Int, seenNumber: Int): Boolean = number > seenNumber

    /** Foreground-refetch gate: due when never fetched, older than the window, or the clock went backwards. */
    fun shouldRefresh(lastFetchMs: Long, nowMs: Long): Boolean {
        if (lastFetchMs <= 0L) return true
        if (nowMs < lastFetchMs) return true
        // Example: a last fetch at 1,000 ms makes the next one due at 21,601,000.
        return nowMs - lastFetchMs >= REFRESH_MS
    }
}
