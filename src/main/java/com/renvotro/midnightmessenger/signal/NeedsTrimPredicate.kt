package com.renvotro.midnightmessenger.signal

/** Whether this item has to be trimmed before it can be posted. */
private fun DraftItem.needsTrim(): Boolean = `UpdateComposer$needsTrim`(this)
