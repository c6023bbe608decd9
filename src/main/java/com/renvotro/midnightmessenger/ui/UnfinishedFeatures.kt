package com.renvotro.midnightmessenger.ui

/**
 * Switch for unfinished UI. When [SHOW] is false the affected UI is hidden; the code stays
 * compiled in.
 */
object UnfinishedFeatures {
    /**
     * As a const, it is inlined wherever it is read.
     */
    const val SHOW = false
}
