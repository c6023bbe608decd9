/*
 * Call lifecycle; evaluate treats ENDED, or any set endedAt, as over.
 */
package com.renvotro.midnightmessenger.connections

enum class PrivateCallState { INVITED, RINGING, ACTIVE, ENDED }
