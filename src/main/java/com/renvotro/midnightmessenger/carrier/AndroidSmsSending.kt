/*
 * Action names for sent and delivered SMS status broadcasts, plus the extra keys the sender
 * attaches.
 */
package com.renvotro.midnightmessenger.carrier

const val ACTION_SMS_SENT = "com.renvotro.midnightmessenger.SMS_SENT"
const val ACTION_SMS_DELIVERED = "com.renvotro.midnightmessenger.SMS_DELIVERED"

private const val EXTRA_LOCAL_MESSAGE_ID = "local_message_id"
private const val EXTRA_PART_COUNT = "part_count"
private const val EXTRA_PROVIDER_URI = "provider_uri"
