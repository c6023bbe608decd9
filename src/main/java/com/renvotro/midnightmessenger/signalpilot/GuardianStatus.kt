/*
 * Defines the four statuses that a GuardianSlot records for one designated guardian.
 */
package com.renvotro.midnightmessenger.signalpilot

enum class GuardianStatus { INVITED, ACCEPTED, DECLINED, HOLDS_PIECE }
