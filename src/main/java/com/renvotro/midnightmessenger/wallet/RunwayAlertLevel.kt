/*
 * The levels that RunwayAlertEngine.evaluate returns, from NONE up to DEPLETED.
 */
package com.renvotro.midnightmessenger.wallet

enum class RunwayAlertLevel { NONE, THIRTY_DAYS, FOURTEEN_DAYS, SEVEN_DAYS, DEPLETED }
