/*
 * Result states of a check, matched by name when PhoneCheckPolicy reads a saved string.
 */
package com.renvotro.midnightmessenger.testing

enum class CheckOutcome {
    UNCHECKED,
    PASSED,
    ISSUE,
}
