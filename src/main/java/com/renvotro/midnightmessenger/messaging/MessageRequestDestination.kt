/*
 * Lists where MessageRequestPolicy.route can send an incoming message request.
 */
package com.renvotro.midnightmessenger.messaging

enum class MessageRequestDestination { INBOX, REQUESTS, SILENT_FILTER, BLOCKED }
