package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest

/**
 * A deterministic **anonymous** name for a community member: the same (community, member,
 * roll) yields the same "<Adjective> <Bird>" name, e.g. "Amber Falcon", on every device.
 *
 * Alongside the name, [seal] derives one of eight values from another byte of the same digest,
 * which helps tell apart two members whose names happen to collide.
 */
object CommunityAlias {

    /** Domain-separation prefix of the digest the names are derived from. */
    const val VERSION = "carriermsg/community-alias/v2"

    /**
     * 64 adjectives and 64 birds. 65536 is a multiple of 64, so u16 % 64 picks every word equally
     * often, giving 4096 names. Reordering, adding or removing a word changes every member's name
     * on every device.
     */
    val ADJECTIVES: List<String> = listOf(
        "Amber", "Azure", "Brisk", "Bright", "Calm", "Cedar", "Clever", "Coral", "Cosy", "Crimson",
        "Dapper", "Dawn", "Dusky", "Eager", "Early", "Fern", "Gentle", "Gilded", "Glad", "Golden",
        "Hazel", "Honey", "Ivory", "Jade", "Jolly", "Keen", "Kind", "Lively", "Lucky", "Maple",
        "Meadow", "Mellow", "Merry", "Misty", "Moss", "Noble", "Oak", "Olive", "Pearl", "Pine",
        "Plum", "Quick", "Quiet", "Rosy", "Russet", "Rustic", "Sage", "Sandy", "Silver", "Snowy",
        "Sunny", "Swift", "Tawny", "Teal", "Tidy", "Topaz", "Velvet", "Warm", "Willow", "Windy",
        "Wise", "Witty", "Woolly", "Zesty",
    )

    val BIRDS: List<String> = listOf(
        "Albatross", "Avocet", "Bluebird", "Bunting", "Canary", "Cardinal", "Chickadee", "Condor",
        "Crane", "Crow", "Cuckoo", "Curlew", "Dove", "Dunlin", "Egret", "Falcon",
        "Finch", "Flamingo", "Gannet", "Goldfinch", "Goose", "Grebe", "Gull", "Hawk", "Heron",
        "Hoopoe", "Ibis", "Jay", "Kestrel", "Kingfisher", "Kite", "Kiwi", "Lark", "Linnet",
        "Magpie", "Martin", "Merlin", "Nightjar", "Nuthatch", "Oriole", "Osprey", "Owl", "Parrot",
        "Pelican", "Petrel", "Pigeon", "Plover", "Puffin", "Quail", "Raven", "Robin", "Sandpiper",
        "Skylark", "Sparrow", "Starling", "Stork", "Swallow", "Swan", "Swift", "Tern", "Thrush",
        "Toucan", "Warbler", "Wren",
    )

    /**
     * String.lowercase() is locale-independent and toByteArray() is UTF-8, so every device hashes
     * the same bytes. The zero bytes keep field boundaries fixed, as long as ids contain no NUL
     * character.
     */
    private fun digest(communityId: String, accountId: String, roll: Int): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(
            // Zero-separated: version, community, account, roll; ids lowercased.
            VERSION.toByteArray().plus(0.toByte())
                .plus(communityId.lowercase().toByteArray()).plus(0.toByte())
                .plus(accountId.lowercase().toByteArray()).plus(0.toByte())
                // Clamped so an out-of-range roll still maps into the valid range.
                .plus(roll.coerceIn(0, MAX_ROLL).toString().toByteArray())
        )

    /**
     * The alias for one member of one community, `"<Adjective> <Bird>"`. Each word is chosen
     * by a 16-bit value from the digest: bytes 0–1 for the adjective, bytes 2–3 for the bird.
     */
    fun name(communityId: String, accountId: String, roll: Int = 0): String {
        // Example: digest bytes 0x01 0x42 give u16 = 322, and 322 % 64 = 2, which picks "Brisk".
        val h = digest(communityId, accountId, roll)
        return "${ADJECTIVES[u16(h, 0) % ADJECTIVES.size]} ${BIRDS[u16(h, 2) % BIRDS.size]}"
    }

    /**
     * Infix calls run left to right, so this is ((h[i] and 0xFF) shl 8) or (h[i + 1] and 0xFF).
     * The masks stop a signed byte such as 0x80 from becoming -128, which would make the index
     * negative.
     */
    private fun u16(h: ByteArray, i: Int): Int = (h[i].toInt() and 0xFF shl 8) or (h[i + 1].toInt() and 0xFF)

    /** The member's seal, 0–7, taken from byte 4 of the same digest as the name. */
    fun seal(communityId: String, accountId: String, roll: Int = 0): Int =
        (digest(communityId, accountId, roll)[4].toInt() and 0xFF) % 8

    /** The avatar key for an alias identity: community, account and roll, ids lowercased. */
    fun avatarKey(communityId: String, accountId: String, roll: Int = 0): String =
        "alias:${communityId.lowercase()}:${accountId.lowercase()}:${roll.coerceIn(0, MAX_ROLL)}"

    /** Upper bound of the roll. */
    const val MAX_ROLL = 9999

    /**
     * The name shown for a member: their alias, with a revealed username appended if there is
     * one, unless the viewer is the AI host or chats with them one to one, where a known name
     * wins over the alias.
     */
    fun shown(
        communityId: String,
        accountId: String,
        knownName: String?,
        isAiHost: Boolean,
        chatsOneToOne: Boolean,
        revealedUsername: String?,
        roll: Int = 0,
    ): String = if (!isAiHost && !chatsOneToOne) {
        // For other viewers, a revealed username is only appended to the alias and never replaces
        // it. The AI host and one-to-one chats see the known name, falling back to the alias.
        revealedUsername?.let { name(communityId, accountId, roll) + " · @" + it } ?: name(communityId, accountId, roll)
    } else (knownName ?: name(communityId, accountId, roll))
}
