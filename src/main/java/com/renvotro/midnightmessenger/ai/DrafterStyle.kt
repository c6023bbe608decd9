/*
 * Rewrite styles, each with the label shown to the user.
 */
package com.renvotro.midnightmessenger.ai

enum class DrafterStyle(val label: String) {
    CLEARER("Clearer"),
    KINDER("Kinder"),
    SHORTER("Shorter"),
    FORMAL("More formal"),
}
