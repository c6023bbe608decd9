package com.renvotro.midnightmessenger.contacts

/**
 * The local contact book: the contacts, when they were synced, the state flag,
 * and the [hidden] and [favouriteOrder] annotations.
 */
class ContactBookSnapshot(
    val contacts: List<BookContact>,
    val syncedAt: Long,
    val thanked: Boolean,
    val hidden: Set<String> = emptySet(),
    val favouriteOrder: List<String> = emptyList(),
) {
    /**
     * Copies with only the named fields changed. The collections are passed on as they are, not
     * copied.
     */
    fun with(
        contacts: List<BookContact> = this.contacts,
        syncedAt: Long = this.syncedAt,
        thanked: Boolean = this.thanked,
        hidden: Set<String> = this.hidden,
        favouriteOrder: List<String> = this.favouriteOrder,
    ) = ContactBookSnapshot(contacts, syncedAt, thanked, hidden, favouriteOrder)
}
