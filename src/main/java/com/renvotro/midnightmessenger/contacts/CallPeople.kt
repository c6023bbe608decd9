package com.renvotro.midnightmessenger.contacts

import java.text.Normalizer

/**
 * Call-flow helpers over the local contact book and the private list: building
 * call people from contacts, peers or bare numbers, searching across both
 * sources, and suggesting MIDNIGHT links for a contact.
 */
object CallPeople {

    /** Folds case and accents so "zoe" finds "Zoë" and "gonzalez" finds "González". */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
            .trim()

    /** The peer a contact is linked to: by account id, else by the only peer with its username. */
    private fun peerFor(contact: BookContact, peers: List<PrivatePeer>): PrivatePeer? =
        contact.accountId?.let { id -> peers.firstOrNull { it.accountId == id } }
            ?: contact.username?.let { u -> peers.filter { it.username.equals(u, true) }.singleOrNull() }

    /**
     * The contact's own username, account id and photo win; the linked peer only fills the ones
     * the contact lacks.
     */
    fun fromContact(contact: BookContact, peers: List<PrivatePeer>) = CallPerson(
        name = contact.name,
        phones = contact.phones,
        username = contact.username ?: peerFor(contact, peers)?.username,
        accountId = contact.accountId ?: peerFor(contact, peers)?.accountId,
        photoJpeg = contact.photoJpeg ?: peerFor(contact, peers)?.avatarJpeg,
        contact = contact,
    )

    fun fromPeer(peer: PrivatePeer, contacts: List<BookContact>): CallPerson {
        // Keep the local name when a contact is already linked to this account.
        val linked = ContactBook.findByAccount(contacts, peer.accountId, peer.username)
        // The account id always comes from the peer, while username and photo prefer the linked
        // contact's. An unlinked peer gets its title as name and no phones.
        return if (linked != null) CallPerson(
            name = linked.name,
            phones = linked.phones,
            username = linked.username ?: peer.username,
            accountId = peer.accountId,
            photoJpeg = linked.photoJpeg ?: peer.avatarJpeg,
            contact = linked,
        ) else CallPerson(
            name = peer.title, phones = emptyList(), username = peer.username,
            accountId = peer.accountId, photoJpeg = peer.avatarJpeg, contact = null,
        )
    }

    /** A person for any phone number: the matching contact when there is one, else the bare number. */
    fun fromNumber(
        number: String,
        contacts: List<BookContact>,
        peers: List<PrivatePeer>,
    ): CallPerson {
        val contact = ContactBook.findByNumber(contacts, number)
        // With no matching contact, the number itself becomes the name and its only phone,
        // labelled "Other".
        return if (contact != null) fromContact(contact, peers) else CallPerson(
            name = number, phones = listOf(LabeledValue("Other", number)),
            username = null, accountId = null, photoJpeg = null, contact = null,
        )
    }

    /**
     * A key for a person: the linked account id first, otherwise the contact's
     * lookup key, otherwise the first phone that has a number key. Null when
     * there is none of these.
     */
    fun personKey(person: CallPerson): String? {
        // The "a:", "c:" and "n:" prefixes keep the three key kinds apart, so an account id can
        // never equal a lookup key.
        person.accountId?.let { return "a:$it" }
        person.contact?.lookup?.let { return "c:$it" }
        // Phones without a number key are skipped; the first one that has a key is used.
        person.phones.firstNotNullOfOrNull { p -> ContactBook.numberKey(p.value)?.let { "n:$it" } }
            ?.let { return it }
        return null
    }

    /**
     * "Who can I call or message" search: matching contacts first, then
     * on-MIDNIGHT peers not already among them whose display name or username
     * contains the query (a leading "@" is ignored).
     */
    fun search(
        query: String,
        contacts: List<BookContact>,
        peers: List<PrivatePeer>,
        limit: Int = 40,
    ): List<CallPerson> {
        val q = fold(query.trim().removePrefix("@"))
        // A blank query or a bare "@" returns nothing rather than every peer.
        if (q.isEmpty()) return emptyList()
        // Contacts are matched by ContactBook with the query as given; only peers use the folded
        // form.
        val fromContacts = ContactBook.search(contacts, query)
            .take(limit)
            .map { fromContact(it, peers) }
        // A peer already shown through a linked contact is not listed a second time.
        val contactAccts = fromContacts.mapNotNull { it.accountId }.toHashSet()
        val onlyPeers = peers
            .filter { it.accountId !in contactAccts }
            .filter {
                fold(it.displayName ?: "").contains(q) || fold(it.username ?: "").contains(q)
            }
            .map { fromPeer(it, contacts) }
        // Contacts are capped first, so peers only fill what is left: with limit 40 and 35
        // contacts, at most 5 peers.
        return (fromContacts + onlyPeers).take(limit)
    }

    /**
     * Suggested MIDNIGHT links for one contact: private peers with a username,
     * ranked by how many of the contact's name words (two letters or more)
     * start a word of the peer's display name or appear in its username, then
     * by title. Peers already linked to another contact are excluded, both by
     * account id and by username.
     */
    fun linkSuggestions(
        contact: BookContact,
        contacts: List<BookContact>,
        peers: List<PrivatePeer>,
        limit: Int = 20,
    ): List<PrivatePeer> {
        // The contact itself is left out, so its own link does not hide its peer. The set mixes
        // account ids and lowercased usernames.
        val linkedAccounts = contacts
            .filter { it.lookup != contact.lookup }
            .flatMap { listOfNotNull(it.accountId, it.username?.lowercase()) }
            .toHashSet()
        // "Zoë Ng" gives ["zoe", "ng"]; one-letter words are dropped.
        val words = fold(contact.name).split("\\s+".toRegex()).filter { it.length >= 2 }
        return peers
            .filter { p ->
                val linked = p.accountId in linkedAccounts ||
                    p.username?.lowercase() in linkedAccounts
                // Peers without a username are never suggested.
                p.username != null && !linked
            }
            .sortedWith(
                compareByDescending<PrivatePeer> { p ->
                    val name = fold(p.displayName ?: "")
                    val user = fold(p.username ?: "")
                    // For words ["zoe", "ng"], display name "Zoë Nguyen" scores 2. Ties are
                    // ordered by folded title.
                    words.count { w -> name.split("\\s+".toRegex()).any { it.startsWith(w) } || user.contains(w) }
                }.thenBy { fold(it.title) },
            )
            .take(limit)
    }

}
