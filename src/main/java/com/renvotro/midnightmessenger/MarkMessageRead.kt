/*
 * Marks one message read in order: cancels its notification, updates carrier SMS history, then
 * updates the inbox repository.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.CarrierSmsHistory
import com.renvotro.midnightmessenger.notifications.SmsNotifications

internal suspend fun MainActivity.markMessageRead(id: String) {
    SmsNotifications.cancel(this, id)
    CarrierSmsHistory.markRead(this, id)
    inboxRepository.markRead(id)
}
