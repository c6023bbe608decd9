/*
 * Turns an external sms: or smsto: link, plus an optional separately supplied body, into an
 * SmsComposeLink. It returns null whenever the link is oversized, malformed or carries anything
 * beyond a recipient and one body option.
 */
package com.renvotro.midnightmessenger.carrier

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object ExternalSmsCompose {
    const val MAX_BODY = 10_000

    fun parse(rawUri: String?, extraBody: String? = null): SmsComposeLink? {
        if (rawUri == null || rawUri.length > 40_000 || (extraBody?.length ?: 0) > MAX_BODY) return null
        // A bare scheme with nothing after the colon is handled here because java.net.URI rejects
        // an empty scheme-specific part; the result has an empty recipient.
        if (rawUri.lowercase() in setOf("sms:", "smsto:")) {
            return SmsComposeLink("", extraBody?.takeIf { it.isNotEmpty() })
        }
        return try {
            val uri = URI(rawUri.replace(" ", "%20"))
            if (uri.scheme?.lowercase() !in setOf("sms", "smsto") || uri.rawFragment != null ||
                uri.rawAuthority != null
            ) {
                return null
            }
            val specific = uri.rawSchemeSpecificPart.orEmpty()
            if (specific.startsWith("//")) return null
            val pathAndQuery = specific.split('?', limit = 2)
            val recipientText = decode(pathAndQuery.first())
            val recipient = if (recipientText.isEmpty()) "" else SmsRecipient.normalize(recipientText)
            // Each option splits at its first '=', so body=hi%20there gives (body, hi there) and a
            // lone body gives (body, empty).
            val options = pathAndQuery.getOrNull(1)?.takeIf { it.isNotEmpty() }?.split('&')
                ?.map { part -> part.split('=', limit = 2).let { decode(it[0]) to decode(it.getOrElse(1) { "" }) } }
                ?: emptyList()
            val body = options.singleOrNull()?.second
            // Only a single "body" option is accepted.
            if (recipient == null || options.any { it.first != "body" } || options.size > 1 ||
                (body?.length ?: 0) > MAX_BODY || extraBody != null && body != null && extraBody != body
            ) {
                return null
            }
            SmsComposeLink(recipient, (extraBody ?: body)?.takeIf { it.isNotEmpty() })
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: URISyntaxException) {
            null
        }
    }

    /**
     * '+' is escaped first so URLDecoder keeps it as a plus sign in numbers like +15551234 instead
     * of turning it into a space.
     */
    private fun decode(value: String) =
        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
}
