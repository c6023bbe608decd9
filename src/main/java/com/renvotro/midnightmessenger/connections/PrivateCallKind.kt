/*
 * Call types; only GROUP_VIDEO lets evaluate accept more than two participants.
 */
package com.renvotro.midnightmessenger.connections

enum class PrivateCallKind { VOICE, VIDEO, GROUP_VIDEO }
