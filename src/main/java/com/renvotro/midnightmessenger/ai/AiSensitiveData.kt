/*
 * Kinds of data a request may contain. Six are never shared, and two need redaction before cloud
 * use.
 */
package com.renvotro.midnightmessenger.ai

enum class AiSensitiveData {
    DISPLAY_NAME,
    PHONE_NUMBER,
    MESSAGE_TEXT,
    EXACT_LOCATION,
    PRIVATE_MEDIA,
    GOVERNMENT_ID,
    RECOVERY_PHRASE,
    PRIVATE_KEY,
    WALLET_AUTHORIZATION,
}
