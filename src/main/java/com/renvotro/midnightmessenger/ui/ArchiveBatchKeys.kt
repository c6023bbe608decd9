/*
 * Turns a lazy list index into the key of that item, e.g. invoke(1) returns key(items[1]).
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.model.Conversation

class ArchiveBatchKeys(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
