/*
 * The three results SafetyNumberPolicy.evaluate can return.
 */
package com.renvotro.midnightmessenger.messaging

enum class SafetyNumberState { UNVERIFIED, VERIFIED, IDENTITY_CHANGED }
