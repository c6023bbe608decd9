/*
 * Pairs an account id with a name; equality compares both fields.
 */
package com.renvotro.midnightmessenger.ui

data class QuietPerson(
    val accountId: String,
    val name: String,
)
