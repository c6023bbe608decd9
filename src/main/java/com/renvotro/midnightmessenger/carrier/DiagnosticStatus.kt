/*
 * Three diagnostic levels, whose declaration order sets each constant's ordinal.
 */
package com.renvotro.midnightmessenger.carrier

enum class DiagnosticStatus { READY, ATTENTION, BLOCKED }
