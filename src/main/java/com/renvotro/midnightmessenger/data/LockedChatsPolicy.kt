/*
 * Splits items into those outside or inside the locked id set, and decides whether the
 * locked-chats row is shown.
 */
package com.renvotro.midnightmessenger.data

object LockedChatsPolicy {
    fun <T> visible(items: List<T>, locked: Set<String>, id: (T) -> String): List<T> =
        if (locked.isEmpty()) items else items.filterNot { id(it) in locked }

    fun <T> lockedOnly(items: List<T>, locked: Set<String>, id: (T) -> String): List<T> =
        if (locked.isEmpty()) emptyList() else items.filter { id(it) in locked }

    /**
     * The row needs the state to be ready, at least one locked id, and hideRow off.
     */
    fun showRow(state: LockedChatsState): Boolean =
        state.ready && state.ids.isNotEmpty() && !state.settings.hideRow
}
