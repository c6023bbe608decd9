/*
 * Pairs a message effect with its key, animation flag and id.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.MessageEffect

class ActiveEffect(
    val effect: MessageEffect,
    val key: String?,
    val animated: Boolean,
    val id: Long,
)
