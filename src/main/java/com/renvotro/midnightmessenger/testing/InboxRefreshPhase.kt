/*
 * Phases of an inbox refresh; StartupTimings refuses RUNNING as a finishing phase.
 */
package com.renvotro.midnightmessenger.testing

enum class InboxRefreshPhase {
    IDLE,
    RUNNING,
    READY,
    ACCESS_NEEDED,
    FAILED,
}
