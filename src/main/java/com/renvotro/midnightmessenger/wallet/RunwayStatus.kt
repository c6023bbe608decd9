/*
 * Three runway states: regenerating surplus, balanced, or more NIGHT recommended.
 */
package com.renvotro.midnightmessenger.wallet

enum class RunwayStatus { REGENERATING_SURPLUS, BALANCED, ADDITIONAL_NIGHT_RECOMMENDED }
