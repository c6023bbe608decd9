/*
 * Delivery mark for a row: none, read, or not sent.
 */
package com.renvotro.midnightmessenger.signal

internal enum class RowDelivery { NONE, READ, NOT_SENT }
