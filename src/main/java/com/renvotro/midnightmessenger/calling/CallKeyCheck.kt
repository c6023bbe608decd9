package com.renvotro.midnightmessenger.calling

import java.security.MessageDigest

/**
 * Four symbols derived from the call's key, for reading out over the call so
 * both sides can check they hold the same key.
 */
object CallKeyCheck {

    /**
     * Changing this string changes every set of symbols, so both sides must use the same one.
     */
    private const val CONTEXT = "midnight-select/call-key-check/v1"

    /** Sixty-four symbols, each with a name that can be said out loud. */
    val SYMBOLS: List<Pair<String, String>> = listOf(
        "🌙" to "Moon", "⭐" to "Star", "🌞" to "Sun",
        "⚡" to "Lightning", "🔥" to "Fire",
        "💧" to "Drop", "🌊" to "Wave", "⛄" to "Snowman",
        "🌈" to "Rainbow", "🌵" to "Cactus",
        "🌲" to "Tree", "🌸" to "Blossom",
        "🍀" to "Clover", "🍁" to "Maple",
        "🍄" to "Mushroom", "🌻" to "Sunflower",
        "🍎" to "Apple", "🍋" to "Lemon",
        "🍇" to "Grapes", "🍉" to "Melon",
        "🍒" to "Cherries", "🍓" to "Strawberry",
        "🥑" to "Avocado", "🌽" to "Corn",
        "🥕" to "Carrot", "🍕" to "Pizza",
        "🍩" to "Donut", "🍪" to "Cookie",
        "🎂" to "Cake", "🍯" to "Honey",
        "🐶" to "Dog", "🐱" to "Cat", "🦊" to "Fox",
        "🐻" to "Bear", "🐼" to "Panda",
        "🐨" to "Koala", "🦁" to "Lion",
        "🐯" to "Tiger", "🐸" to "Frog",
        "🐵" to "Monkey", "🦉" to "Owl",
        "🐧" to "Penguin", "🐢" to "Turtle",
        "🐙" to "Octopus", "🐬" to "Dolphin",
        "🐳" to "Whale", "🦋" to "Butterfly",
        "🐝" to "Bee", "🐞" to "Ladybug",
        "🦄" to "Unicorn", "🚀" to "Rocket",
        "⛵" to "Sailboat", "🚲" to "Bicycle",
        "🎈" to "Balloon", "🎁" to "Gift",
        "🎸" to "Guitar", "🎹" to "Piano",
        "🎲" to "Dice", "🔑" to "Key", "💎" to "Gem",
        "⚓" to "Anchor", "🏠" to "House", "🔔" to "Bell",
        "🎩" to "Hat",
    )

    /**
     * Four indices into [SYMBOLS], from the first four bytes of the hash.
     *
     * With sixty-four symbols, the low six bits of each byte map in directly.
     */
    fun indices(key: ByteArray): List<Int> {
        // Any other size throws IllegalArgumentException before anything is hashed.
        require(key.size == 32) { "A call key is 32 bytes" }
        // The context string is hashed along with the key, so this value is
        // bound to this use.
        val hash = MessageDigest.getInstance("SHA-256").run {
            // The context goes in before the key, encoded as UTF-8. Both sides must hash in the
            // same order and encoding to get the same symbols.
            update(CONTEXT.toByteArray())
            update(key)
            digest()
        }
        return try {
            // toInt sign-extends each byte, and the 0x3F mask drops those bits, so every index is
            // 0 to 63. For example, byte 0xFF gives 63.
            List(4) { hash[it].toInt() and 0x3F }
        } finally {
            // Wipe the digest once the indices are built from it.
            hash.fill(0)
        }
    }

    /**
     * An index outside 0 to 63 throws IndexOutOfBoundsException. Indices from indices() are always
     * in range.
     */
    fun symbols(indices: List<Int>): List<Pair<String, String>> = indices.map { SYMBOLS[it] }
}
