/*
 * Outcomes of AiPrivacyPolicy.evaluate, from blocked through on-device to cloud-allowed
 * processing.
 */
package com.renvotro.midnightmessenger.ai

enum class AiDecision { BLOCKED, ON_DEVICE, NEEDS_CLOUD_PREVIEW, CLOUD_ALLOWED }
