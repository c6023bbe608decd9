/*
 * Fill tiers that DustBatteryMath.level picks using its 10% and 25% thresholds.
 */
package com.renvotro.midnightmessenger.wallet

enum class DustLevel { HEALTHY, LOW, CRITICAL }
