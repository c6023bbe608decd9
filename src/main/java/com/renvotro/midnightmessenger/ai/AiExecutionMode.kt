/*
 * Assist mode carried by a request: OFF always blocks, and ON_DEVICE_ONLY yields at most
 * ON_DEVICE.
 */
package com.renvotro.midnightmessenger.ai

enum class AiExecutionMode {
    OFF,
    ON_DEVICE_ONLY,
    ASK_BEFORE_CLOUD,
}
