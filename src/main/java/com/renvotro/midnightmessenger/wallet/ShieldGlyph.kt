/*
 * Three glyph identifiers: locked shield, moon shield and private coin.
 */
package com.renvotro.midnightmessenger.wallet

enum class ShieldGlyph { LOCKED_SHIELD, MOON_SHIELD, PRIVATE_COIN }
