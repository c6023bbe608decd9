/*
 * Models how long a message lives: kept, vanishing a delay after sending or reading, or viewed
 * once.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration

sealed interface MessageRetention {
    data object Keep : MessageRetention
    data class VanishAfterSend(val delay: Duration) : MessageRetention
    data class VanishAfterRead(val delay: Duration) : MessageRetention
    data object ViewOnce : MessageRetention
}
