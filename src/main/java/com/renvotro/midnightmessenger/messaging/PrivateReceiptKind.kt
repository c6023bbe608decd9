/*
 * Receipt kinds; READ is refused when read receipts are disabled.
 */
package com.renvotro.midnightmessenger.messaging

enum class PrivateReceiptKind {
    DELIVERED,
    READ,
}
