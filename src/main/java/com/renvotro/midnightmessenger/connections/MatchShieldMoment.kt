/*
 * Shield animation stages, in the order MatchShieldAnimationPolicy plays them.
 */
package com.renvotro.midnightmessenger.connections

enum class MatchShieldMoment {
    TWO_HALVES,
    JOINING,
    MUTUALLY_VERIFIED
}
