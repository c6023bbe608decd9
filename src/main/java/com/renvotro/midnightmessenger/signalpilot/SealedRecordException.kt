/*
 * An Exception whose message is the given reason text.
 */
package com.renvotro.midnightmessenger.signalpilot

class SealedRecordException(reason: String) : Exception(reason)
