/*
 * Lists the phases a phone call can pass through, plus OTHER.
 */
package com.renvotro.midnightmessenger.calling

enum class PhonePhase {
    NEW,
    CONNECTING,
    DIALING,
    RINGING,
    ACTIVE,
    HELD,
    SELECT_LINE,
    DISCONNECTING,
    ENDED,
    OTHER
}
