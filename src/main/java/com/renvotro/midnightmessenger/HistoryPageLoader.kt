/*
 * Loads one page of carrier SMS history for a conversation by its id, passing the application
 * context instead of the caller's context and forwarding a null cursor unchanged.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import com.renvotro.midnightmessenger.carrier.CarrierMessageHistory
import com.renvotro.midnightmessenger.carrier.SmsHistoryCursor
import com.renvotro.midnightmessenger.carrier.SmsHistoryPage
import com.renvotro.midnightmessenger.model.Conversation

internal suspend fun loadHistoryPage(
    context: Context,
    conversation: Conversation,
    cursor: SmsHistoryCursor?
): Result<SmsHistoryPage> =
    CarrierMessageHistory.loadPage(context.applicationContext, conversation.id, cursor)
