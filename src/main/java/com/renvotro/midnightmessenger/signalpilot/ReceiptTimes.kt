package com.renvotro.midnightmessenger.signalpilot

/**
 * Teslim/okunma zamanını gönderim anı ile şimdi arasına sıkıştırır; şimdi gönderimden
 * önceyse üst sınır gönderim anıdır.
 */
object ReceiptTimes {
    /**
     * Example: sent 100, now 90, receipt 50 or 200 gives 100.
     */
    fun stamp(receiptAt: Long, messageSentAt: Long, now: Long): Long =
        receiptAt.coerceAtLeast(messageSentAt).coerceAtMost(now.coerceAtLeast(messageSentAt))
}
