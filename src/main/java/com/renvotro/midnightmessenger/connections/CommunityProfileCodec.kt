/*
 * Turns a profile into eight newline-separated lines and back: the header, then Base64 name and
 * introduction, the purpose name, comma-joined interest names in ordinal order, and the three
 * priority names. Both encode() and decode() run validate(), so the same limits hold for outgoing
 * and incoming profiles. Bad input fails with exceptions from require, enum valueOf, the Base64
 * decoder or the strict UTF-8 decoder; nothing is partly returned.
 */
package com.renvotro.midnightmessenger.connections

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64

/**
 * Newline-delimited v1 profile format. Every user-authored string is
 * Base64-wrapped before entering the line grammar.
 */
object CommunityProfileCodec {
    private const val HEADER = "midnight-community-profile-v1"
    /**
     * Checked on the raw text length before any splitting or decoding.
     */
    const val MAX_ENCODED = 4096
    const val MAX_NAME = 40
    const val MAX_INTRODUCTION = 180
    const val MAX_INTERESTS = 5

    fun encode(value: CommunityProfile): String {
        validate(value)
        return listOf(
            HEADER,
            encodeText(value.name),
            encodeText(value.introduction),
            value.purpose.name,
            value.interests.sortedBy { it.ordinal }.joinToString(",") { it.name },
            value.interestPriority.name,
            value.purposePriority.name,
            value.governmentIdPriority.name,
        ).joinToString("\n")
    }

    fun decode(text: String): CommunityProfile {
        require(text.length <= MAX_ENCODED)
        val lines = text.split('\n')
        // The basic Base64 encoder adds no line breaks, so user text cannot add lines; a trailing
        // newline produces a ninth line and is rejected.
        require(lines.size == 8 && lines[0] == HEADER)

        // An empty line is special-cased because splitting "" gives one empty token, which valueOf
        // would reject.
        val interests = if (lines[4].isEmpty()) emptyList()
        else lines[4].split(',').map { CommunityInterest.valueOf(it) }
        // Duplicate interests are rejected rather than silently collapsed.
        require(interests.distinct().size == interests.size)

        val value = CommunityProfile(
            name = decodeValue(lines, 1),
            introduction = decodeValue(lines, 2),
            purpose = CommunityPurpose.valueOf(lines[3]),
            interests = interests.toSet(),
            interestPriority = MatchPriority.valueOf(lines[5]),
            purposePriority = MatchPriority.valueOf(lines[6]),
            governmentIdPriority = MatchPriority.valueOf(lines[7]),
        )
        // Limits are checked after decoding, so imported text meets the same rules as locally
        // edited text.
        validate(value)
        return value
    }

    fun validate(value: CommunityProfile) {
        // Lengths are counted in UTF-16 chars, not bytes or code points.
        require(value.name.length <= MAX_NAME)
        require(value.introduction.length <= MAX_INTRODUCTION)
        require(value.name.none { Character.isISOControl(it) })
        // A newline is the only control character allowed in the introduction; Base64 keeps it
        // from breaking the line format.
        require(value.introduction.all { !Character.isISOControl(it) || it == '\n' })
        require(value.interests.size <= MAX_INTERESTS)
        // A required shared-interest policy is only satisfiable if the local
        // profile actually declares an interest for that policy to evaluate.
        require(value.interests.isNotEmpty() || value.interestPriority != MatchPriority.REQUIRED)
    }

    private fun encodeText(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    // Strict UTF-8 decode of one Base64 line; the decoded bytes are wiped afterwards.
    private fun decodeValue(list: List<String>, i: Int): String {
        // Invalid Base64 throws IllegalArgumentException here.
        val decoded = Base64.getDecoder().decode(list[i])
        return try {
            // REPORT makes malformed bytes throw instead of being silently replaced.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decoded))
                .toString()
        } finally { decoded.fill(0) }
    }
}
