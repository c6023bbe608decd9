/*
 * Pairs one page's imported message count with an optional cursor for the next page.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsHistoryPage(val imported: Int, val next: SmsHistoryCursor?)
