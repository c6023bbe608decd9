/*
 * Ranks the assurance levels numerically, from 1 to 3.
 */
package com.renvotro.midnightmessenger.proofs

enum class AssuranceLevel(val rank: Int) {
    COMMUNITY(1),
    ORGANIZATION(2),
    CERTIFIED_ID(3)
}
