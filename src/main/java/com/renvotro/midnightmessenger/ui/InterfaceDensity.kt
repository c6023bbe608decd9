/*
 * Enumerates two interface density choices: comfortable and compact.
 */
package com.renvotro.midnightmessenger.ui

enum class InterfaceDensity {
    COMFORTABLE,
    COMPACT
}
