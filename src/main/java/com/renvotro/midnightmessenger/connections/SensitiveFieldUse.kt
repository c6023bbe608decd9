/*
 * Whether a sensitive field is shown, used in matching, both, or neither.
 */
package com.renvotro.midnightmessenger.connections

enum class SensitiveFieldUse { SHOW, PRIVATE_MATCHING, SHOW_AND_MATCH, DISABLED }
