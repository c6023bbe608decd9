/*
 * Pairs a subscription id with a label for one SIM line.
 */
package com.renvotro.midnightmessenger.carrier

data class SimLine(val subscriptionId: Int, val label: String)
