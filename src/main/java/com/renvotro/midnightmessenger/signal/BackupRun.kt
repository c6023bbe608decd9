package com.renvotro.midnightmessenger.signal

/**
 * What the Backup panel shows.
 */
sealed interface BackupRun {
    data object Idle : BackupRun

    /**
     * [text] describes the step in progress.
     */
    data class Working(val text: String) : BackupRun

    /** A saved backup; [fresh] tells whether it was just made. */
    data class Saved(val at: Long, val fresh: Boolean) : BackupRun

    /**
     * [text] is the message shown for the failure.
     */
    data class Failed(val text: String) : BackupRun

    /** Backup is switched off; [text] is shown instead. */
    data class Off(val text: String) : BackupRun
}
