/*
 * Routes a message request by checking signals in priority order: a block first, then trust
 * signals, then abuse or volume.
 */
package com.renvotro.midnightmessenger.messaging

object MessageRequestPolicy {
    const val anonymousDailyRequestLimit = 3
    fun route(signals: MessageRequestSignals): MessageRequestDestination = when {
        signals.blocked -> MessageRequestDestination.BLOCKED
        signals.knownContact || signals.validPrivateInvite || signals.activeMutualMatch -> MessageRequestDestination.INBOX
        // For example, three requests sent today are filtered silently even with zero abuse
        // signals.
        signals.abuseSignals > 0 || signals.requestsSentToday >= anonymousDailyRequestLimit -> MessageRequestDestination.SILENT_FILTER
        else -> MessageRequestDestination.REQUESTS
    }
}
