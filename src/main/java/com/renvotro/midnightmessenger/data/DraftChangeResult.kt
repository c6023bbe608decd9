/*
 * Pairs a DraftChange with an optional DraftUndo, which is null unless given.
 */
package com.renvotro.midnightmessenger.data

data class DraftChangeResult(
    val change: DraftChange,
    val undo: DraftUndo? = null,
)
