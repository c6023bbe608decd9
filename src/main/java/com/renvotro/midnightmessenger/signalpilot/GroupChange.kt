package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import java.util.UUID

/**
 * A group membership change: the group's `name`, `members` and `admins` at `epoch` after change
 * `seq`, issued by `issuer` at `at`. The wire form is newline-separated `key=value` lines after
 * [PREFIX]; the name is base64 so separator bytes inside it stay unambiguous.
 */
class GroupChange(
    val groupId: String,
    val seq: Int,
    val epoch: Int,
    val issuer: String,
    val at: Long,
    val name: String,
    val members: List<String>,
    val admins: List<String>
) {
    init {
        // Throws IllegalArgumentException on malformed ids, which decode turns into null.
        UUID.fromString(groupId)
        require(groupId == groupId.lowercase()) { "group id must be lower case" }
        require(seq >= 0 && epoch >= 0 && at >= 0) { "negative counter" }
        AccountId.requireValid(issuer)
        members.forEach { AccountId.requireValid(it) }
        require(members.distinct().size == members.size) { "duplicate member" }
        GroupMessaging.requireGroupSize(members.size)
        require(admins.distinct().size == admins.size && admins.all { it in members }) { "admins must be members" }
        // Counts UTF-16 chars, not encoded bytes.
        require(name.length in 1..64) { "name length" }
    }

    fun encode(): ByteArray = listOf(
        PREFIX,
        "group=$groupId",
        "seq=$seq",
        "epoch=$epoch",
        "issuer=$issuer",
        "at=$at",
        "name=" + Base64.getEncoder().encodeToString(name.toByteArray(Charsets.UTF_8)),
        "members=" + members.joinToString(","),
        "admins=" + admins.joinToString(",")
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /** A change removes someone when its members drop a previously seen participant. */
    fun removes(previous: Collection<String>): Boolean =
        previous.isNotEmpty() && previous.any { it !in members }

    companion object {
        const val PREFIX = "midnight-select/group-change/v1"

        /**
         * Returns null rather than throwing for malformed input. NumberFormatException from
         * toInt/toLong and bad base64 are both IllegalArgumentException, as are failed require
         * checks.
         */
        fun decode(bytes: ByteArray): GroupChange? = try {
            val parts = String(bytes, Charsets.UTF_8).split("\n")
            // Kotlin's split keeps trailing empty strings, so a trailing newline gives 10 parts
            // and is rejected.
            require(parts.size == 9 && parts[0] == PREFIX)
            fun field(i: Int, name: String): String {
                require(parts[i].startsWith("$name="))
                return parts[i].substring(name.length + 1)
            }
            fun list(encoded: String): List<String> =
                if (encoded.isEmpty()) emptyList() else encoded.split(",")
            val change = GroupChange(
                groupId = field(1, "group"),
                seq = field(2, "seq").toInt(),
                epoch = field(3, "epoch").toInt(),
                issuer = field(4, "issuer"),
                at = field(5, "at").toLong(),
                name = String(Base64.getDecoder().decode(field(6, "name")), Charsets.UTF_8),
                members = list(field(7, "members")),
                admins = list(field(8, "admins"))
            )
            // Parsing alone accepts forms such as "seq=+5" or "seq=05"; re-encoding them gives
            // "seq=5", so the byte comparison rejects them.
            require(change.encode().contentEquals(bytes)) // canonical-only: one byte form per change
            change
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }
}
