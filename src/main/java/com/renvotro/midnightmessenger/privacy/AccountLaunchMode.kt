/*
 * Enumerates two modes, PRIVATE and MESSAGES; no behavior is attached here.
 */
package com.renvotro.midnightmessenger.privacy

enum class AccountLaunchMode {
    PRIVATE,
    MESSAGES,
}
