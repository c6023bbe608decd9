/*
 * One criterion with its importance and whether it is privately satisfied.
 */
package com.renvotro.midnightmessenger.connections

data class MatchCriterion(
    val id: String,
    val importance: PreferenceImportance,
    val privatelySatisfied: Boolean
)
