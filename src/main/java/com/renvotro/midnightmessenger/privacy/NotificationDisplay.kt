/*
 * How a notification is shown, as chosen by NotificationPrivacyPolicy.
 */
package com.renvotro.midnightmessenger.privacy

enum class NotificationDisplay { GENERIC, SENDER_ONLY, MESSAGE_CONTENT }
