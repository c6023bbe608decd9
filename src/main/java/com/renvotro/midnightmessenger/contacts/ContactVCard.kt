/*
 * Checks a ContactCard against size and character limits, then builds vCard 3.0 lines in a fixed
 * order. Each value is escaped, each line is folded to 75 UTF-8 octets, and the lines are joined
 * with CRLF into UTF-8 bytes. Any failed require throws IllegalArgumentException before any line
 * is built, so encode returns either a whole card or nothing.
 */
package com.renvotro.midnightmessenger.contacts

import java.util.Base64

/**
 * vCard 3.0 encoder. Emits FN/N, TEL, EMAIL, ADR, grouped ORG/TITLE and an optional PNG PHOTO.
 */
object ContactVCard {
    /** PNG byte ceiling for an exported photo. */
    const val MAX_PHOTO = 256 * 1024

    /** Serialize a contact to vCard 3.0. */
    fun encode(card: ContactCard): ByteArray {
        require(card.name.isNotBlank() && card.name.length <= 1000)
        require(card.numbers.size <= 30)
        card.numbers.forEach {
            require(it.length <= 100)
            // Numbers reject every control character, including CR and LF, which names allow.
            require(it.none(Char::isISOControl))
        }
        card.photoPng?.let { require(it.size <= MAX_PHOTO) }
        require(isValidText(card.name))
        require(card.emails.size <= 30)
        card.emails.forEach {
            // Emails are capped at 320 characters instead of the default 1000.
            require(isValidText(it, 320))
            require(it.none(Char::isISOControl))
        }
        require(card.addresses.size <= 10)
        card.addresses.forEach { address -> address.components.forEach { require(isValidText(it)) } }
        require(card.organizations.size <= 10)
        card.organizations.forEach {
            require(isValidText(it.company) && isValidText(it.department) && isValidText(it.title))
        }
        require(card.name.all { !it.isISOControl() || it == '\n' || it == '\r' })
        return buildList {
            add("BEGIN:VCARD")
            add("VERSION:3.0")
            add("FN:${escape(card.name)}")
            add("N:;${escape(card.name)};;;")
            // Deduplication and blank filtering run after validation, so ["1", "1", ""] yields one
            // TEL line.
            card.numbers.distinct().filter(String::isNotBlank).forEach {
                add("TEL:${escape(it)}")
            }
            card.emails.distinct().filter(String::isNotBlank).forEach {
                add("EMAIL;TYPE=INTERNET:${escape(it)}")
            }
            // Addresses are deduplicated by components and kept only when the label is non-blank,
            // but only the components are written.
            card.addresses.distinctBy { it.components }.filter { it.label.isNotBlank() }.forEach {
                add("ADR:${it.components.joinToString(";") { component -> escape(component) }}")
            }
            // Group each organization's ORG and TITLE lines under a shared itemN prefix.
            card.organizations.forEachIndexed { index, it ->
                val n = index + 1
                // ORG is written when either part is non-blank. An organization with only a title
                // gives, for index 1, a lone item2.TITLE line.
                if (it.company.isNotBlank() || it.department.isNotBlank()) {
                    add("item$n.ORG:${escape(it.company)};${escape(it.department)}")
                }
                if (it.title.isNotBlank()) add("item$n.TITLE:${escape(it.title)}")
            }
            card.photoPng?.let {
                add("PHOTO;ENCODING=b;TYPE=PNG:${Base64.getEncoder().encodeToString(it)}")
            }
            add("END:VCARD")
        }.joinToString("\r\n", postfix = "\r\n") { fold(it) }.toByteArray(Charsets.UTF_8)
    }

    /**
     * The UTF-8 round trip differs from the input when it holds an unpaired surrogate, because the
     * encoder replaces it, so such text fails.
     */
    private fun isValidText(value: String, maxLength: Int = 1000): Boolean =
        value.length <= maxLength &&
            value.none { it.isISOControl() && it != '\n' && it != '\r' } &&
            String(value.toByteArray(Charsets.UTF_8), Charsets.UTF_8) == value

    /**
     * Backslashes are doubled first so the backslashes added by later escapes stay single. CRLF
     * becomes one \n, so "a\r\nb" gives a\nb.
     */
    private fun escape(value: String): String = value
        .replace("\\", "\\\\").replace("\r\n", "\n").replace("\r", "\n")
        .replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,")

    /** Fold a logical line into ≤75-octet CRLF+SP continuations. */
    fun fold(line: String): String {
        val sb = StringBuilder()
        var octets = 0
        var i = 0
        while (i < line.length) {
            val code = line.codePointAt(i)
            val ch = String(Character.toChars(code))
            val size = ch.toByteArray(Charsets.UTF_8).size
            // A continuation starts with a space, which counts as one octet. Whole code points are
            // appended, so a multi-byte character is never split: 80 ASCII characters give 75,
            // then CRLF, a space and 5 more.
            if (octets + size > 75) { sb.append("\r\n "); octets = 1 }
            sb.append(ch); octets += size; i += Character.charCount(code)
        }
        return sb.toString()
    }
}
