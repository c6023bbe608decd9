package com.renvotro.midnightmessenger.signal

/**
 * Identifiers of the Network's learn pages.
 */
object NetworkLearnPage {

    /**
     * Each value must stay distinct so the pages can be told apart.
     */
    const val PASSPORT = "passport"

    const val MESH = "mesh"

    const val MIDNIGHT = "midnight"

    const val PRIVACY = "privacy"
}
