/*
 * Keeps the address book as immutable lists of BookContact inside a ContactBookSnapshot, and
 * returns a new snapshot through with() for every change. sanitize is the gate that contact lists
 * pass through in mergeSync, upsert, encode and decode: it removes duplicate lookups, caps each
 * field and sorts by section and name. The hidden set and favourite order sit beside the contacts.
 * remove adds lookups to hidden, mergeSync skips any fresh row whose lookup is in the hidden set
 * it is given, and setFavourite and moveFavourite rebuild the order. The same data is saved as a
 * version 2 JSON cache, decode also reads version 1, and invitePlan turns chosen contacts into SMS
 * recipients.
 */
package com.renvotro.midnightmessenger.contacts

import com.renvotro.midnightmessenger.carrier.SmsRecipient
import java.util.Base64
import java.util.UUID

object ContactBook {
    const val MAX_CONTACTS = 5_000
    const val MAX_HIDDEN = MAX_CONTACTS
    const val MAX_NUMBERS = 10
    const val MAX_EMAILS = 10
    const val MAX_NAME = 100
    /**
     * Size in bytes; sanitize drops any photo outside 1..MAX_PHOTO instead of cutting it down.
     */
    const val MAX_PHOTO = 16 * 1024
    const val MAX_ADDRESS = 300
    const val MAX_NOTES = 2_000
    const val MAX_ADDRESSES = 5
    const val MAX_LABEL = 30
    const val MOBILE = "Mobile"
    const val WORK = "Work"
    const val HOME = "Home"
    const val OTHER = "Other"
    val LABELS: List<String> = listOf(MOBILE, WORK, HOME, OTHER)

    /**
     * Letters, digits and underscore only, 3 to 32 characters long; cleanUsername cuts typed text
     * to the same 32.
     */
    private val USERNAME = Regex("^[A-Za-z0-9_]{3,32}$")
    /**
     * Account ids allow letters, digits, '_', '-', ':' and '.', 1 to 128 characters.
     */
    private val ACCOUNT = Regex("^[A-Za-z0-9_\\-:.]{1,128}$")

    fun validUsername(value: String) = USERNAME.matches(value)
    /**
     * Trims on both sides of the '@', so " @ alice " becomes "alice".
     */
    fun cleanUsername(typed: String) = typed.trim().removePrefix("@").trim().take(32)
    fun newLocalLookup() = "local-${UUID.randomUUID()}"

    /**
     * Collapses whitespace runs and caps the length at MAX_LABEL, so "  Work\n phone " becomes
     * "Work phone" and a blank label becomes OTHER; labels outside LABELS are kept.
     */
    private fun label(text: String) = text.replace(Regex("\\s+"), " ").trim().take(MAX_LABEL).ifBlank { OTHER }

    /**
     * Filtering runs before take, so rejected or overlong entries never use one of the max slots;
     * distinctBy ignores case and keeps the first copy of a value.
     */
    private fun values(items: List<LabeledValue>, max: Int, maxLength: Int, accept: (String) -> Boolean) =
        items.map { LabeledValue(label(it.label), it.value.trim()) }
            .filter { it.value.isNotEmpty() && it.value.length <= maxLength && accept(it.value) }
            .distinctBy { it.value.lowercase() }
            .take(max)

    /**
     * Blank lookups and lookups over 512 characters are dropped, and the first row with a given
     * lookup wins. Letter sections sort before '#', then names sort by sortKey, and the
     * MAX_CONTACTS cap is applied after sorting, so any overflow drops the '#' names first.
     */
    fun sanitize(contacts: List<BookContact>): List<BookContact> = contacts.asSequence()
        .filter { it.lookup.isNotBlank() && it.lookup.length <= 512 }
        .distinctBy { it.lookup }
        .map { contact ->
            // Revalidate and cap every field; an account id is only kept alongside a valid username.
            val username = contact.username?.let(::cleanUsername)?.takeIf(::validUsername)
            // Line breaks in a name become a single space, so "Ann\r\nLee" becomes "Ann Lee".
            contact.copy(
                name = contact.name.replace(Regex("[\\r\\n]+"), " ").trim().take(MAX_NAME).ifBlank { "Unnamed contact" },
                phones = values(contact.phones, MAX_NUMBERS, 64) { true },
                mails = values(contact.mails, MAX_EMAILS, 254) { it.contains('@') },
                photoJpeg = contact.photoJpeg?.takeIf { it.size in 1..MAX_PHOTO },
                username = username,
                accountId = contact.accountId?.takeIf { username != null && ACCOUNT.matches(it) },
                addresses = values(contact.addresses, MAX_ADDRESSES, MAX_ADDRESS) { true },
                notes = contact.notes.trim().take(MAX_NOTES)
            )
        }
        .sortedWith(compareBy({ section(it.name) == '#' }, { sortKey(it.name) }))
        .take(MAX_CONTACTS)
        .toList()

    /**
     * Fresh rows decide which synced contacts exist. An edited previous row keeps the user's data,
     * taking only the new id and falling back to the fresh photo. An unedited row takes the fresh
     * data but keeps username, accountId, favourite and, when the fresh notes are blank, the old
     * notes.
     */
    fun mergeSync(
        previous: List<BookContact>,
        fresh: List<BookContact>,
        hidden: Set<String> = emptySet()
    ): List<BookContact> {
        val old = previous.associateBy { it.lookup }
        // Built from every fresh lookup, hidden ones included, so a hidden contact that the sync
        // still returns is not brought back through locallyKept either.
        val synced = fresh.map(BookContact::lookup).toHashSet()
        val refreshed = fresh.filter { it.lookup !in hidden }.map { contact ->
            old[contact.lookup]?.let { previous ->
                if (previous.edited) previous.copy(
                    // Keep the user's edited contact, but take the system row ID from this sync.
                    id = contact.id,
                    photoJpeg = previous.photoJpeg ?: contact.photoJpeg
                ) else contact.copy(
                    username = previous.username,
                    accountId = previous.accountId,
                    favourite = previous.favourite,
                    notes = contact.notes.ifBlank { previous.notes }
                )
            } ?: contact
        }
        // Keep local or edited contacts that this sync no longer returns.
        val locallyKept = previous.filter { (it.local || it.edited) && it.lookup !in synced }
        // The hidden set is only checked against fresh rows. locallyKept holds only lookups that
        // are missing from fresh, so the two lists never share a lookup.
        return sanitize(refreshed + locallyKept)
    }

    /**
     * Any row with the same lookup is removed before person is appended, so person replaces it,
     * and sanitize puts the result back in sorted order.
     */
    fun upsert(snapshot: ContactBookSnapshot, person: BookContact) = snapshot.with(
        contacts = sanitize(snapshot.contacts.filterNot { it.lookup == person.lookup } + person)
    )

    fun remove(snapshot: ContactBookSnapshot, person: BookContact): ContactBookSnapshot {
        val contacts = snapshot.contacts.filterNot { it.lookup == person.lookup }
        // Only synced contacts are hidden, so that a later mergeSync given this set leaves them
        // out; local contacts have no sync source. takeLast keeps the last MAX_HIDDEN entries in
        // the set's iteration order.
        val hidden = if (person.local) snapshot.hidden else (snapshot.hidden + person.lookup).toList().takeLast(MAX_HIDDEN).toSet()
        return snapshot.with(
            contacts = contacts,
            hidden = hidden,
            favouriteOrder = snapshot.favouriteOrder - person.lookup
        )
    }

    /**
     * Only words that start with a letter count: "ada king lovelace" gives "AL", "42 Club" gives
     * "C" and "123" gives "#".
     */
    fun initials(name: String): String {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() && it.first().isLetter() }
        return when {
            words.isEmpty() -> "#"
            words.size == 1 -> words[0].take(1).uppercase()
            else -> (words.first().take(1) + words.last().take(1)).uppercase()
        }
    }

    /**
     * Accents are stripped first, so "Émile" falls under 'E'. A first character that is not a–z
     * after stripping, such as a digit or a non-Latin letter, falls under '#'.
     */
    fun section(name: String): Char =
        sortKey(name).firstOrNull()?.takeIf { it in 'a'..'z' }?.uppercaseChar() ?: '#'

    /**
     * Letter groups come first in alphabetical order and '#' comes last; groupBy keeps the input
     * order within each group.
     */
    fun sections(contacts: List<BookContact>) =
        contacts.groupBy { section(it.name) }.toList().sortedWith(
            compareBy({ it.first == '#' }, { it.first })
        )

    /**
     * The needle is accent-stripped and lowercased, while emails and usernames are only
     * lowercased; a query that is empty after stripping returns every contact.
     */
    fun search(contacts: List<BookContact>, query: String): List<BookContact> {
        val needle = sortKey(query.trim().removePrefix("@"))
        if (needle.isEmpty()) return contacts
        val digits = query.filter(Char::isDigit)
        // "+1 (555)" counts as a phone query (digits "1555"). Number matching only needs three
        // digits, so "flat 101" still matches numbers containing "101".
        val phoneQuery = digits.length >= 3 && query.trim().all { it.isDigit() || it in " +-().#*" }
        return contacts.filter { contact ->
            sortKey(contact.name).contains(needle) ||
                contact.emails.any { it.lowercase().contains(needle) } ||
                contact.username?.lowercase()?.contains(needle) == true ||
                (digits.length >= 3 && contact.numbers.any { it.filter(Char::isDigit).contains(digits) }) ||
                // Addresses and notes only match non-phone queries of at least three characters.
                (!phoneQuery && needle.length >= 3 &&
                    (contact.addresses.any { sortKey(it.value).contains(needle) } ||
                        sortKey(contact.notes).contains(needle)))
        }
    }

    // Numbers with fewer than three digits have no key.
    fun numberKey(number: String): String? {
        val digits = number.filter(Char::isDigit)
        // A number with fewer than three digits, including one with none, can never match.
        if (digits.length < 3) return null
        // Short numbers compare exactly; longer ones by their last ten digits.
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    fun findByNumber(contacts: List<BookContact>, number: String): BookContact? {
        val key = numberKey(number) ?: return null
        // A number that matches no contact, or more than one, resolves to null rather than to one
        // of them.
        return contacts.filter { contact -> contact.numbers.any { numberKey(it) == key } }.singleOrNull()
    }

    /**
     * An accountId match wins outright. The username fallback is case-insensitive and only answers
     * when exactly one contact has that username.
     */
    fun findByAccount(
        contacts: List<BookContact>,
        accountId: String,
        username: String?
    ): BookContact? = contacts.firstOrNull { it.accountId == accountId }
        ?: username?.let { wanted -> contacts.filter { it.username.equals(wanted, ignoreCase = true) }.singleOrNull() }

    // Favourites are the contacts flagged as favourite.
    fun favourites(contacts: List<BookContact>) = contacts.filter { it.favourite }

    // Account ids of every favourite.
    fun favouriteAccountIds(contacts: List<BookContact>) = contacts
        .filter { it.favourite }
        .mapNotNull { it.accountId?.takeIf(String::isNotEmpty) }
        .distinct()

    // Favourites in the saved order; flagged contacts missing from the order follow in address-book position.
    fun favourites(contacts: List<BookContact>, order: List<String>): List<BookContact> {
        // If a lookup appears twice in order, associate keeps its later index. Unranked favourites
        // get Int.MAX_VALUE, and the stable sort keeps them in list order.
        val rank = order.withIndex().associate { (index, lookup) -> lookup to index }
        return contacts.filter { it.favourite }
            .sortedWith(compareBy { rank[it.lookup] ?: Int.MAX_VALUE })
    }

    // Toggling a star changes both the flag on the contact and the contact's membership in the saved
    // order. Unstarring drops it; starring appends it to the end.
    fun setFavourite(snapshot: ContactBookSnapshot, lookup: String, on: Boolean): ContactBookSnapshot {
        // An unknown lookup leaves the snapshot unchanged.
        val contact = snapshot.contacts.firstOrNull { it.lookup == lookup } ?: return snapshot
        // The order is rebuilt from contacts that are flagged now, so saved entries for unstarred
        // or removed contacts drop out here.
        val order = favourites(snapshot.contacts, snapshot.favouriteOrder)
            .map { it.lookup }
            .filterNot { it == lookup }
            .let { if (on) it + lookup else it }
        // upsert runs first, and its snapshot then gets the new order, capped at
        // MAX_FAVOURITES_ORDER.
        return upsert(snapshot, contact.copy(favourite = on)).with(favouriteOrder = order.take(MAX_FAVOURITES_ORDER))
    }

    // Moves a favourite to a new position within the favourites list.
    fun moveFavourite(snapshot: ContactBookSnapshot, lookup: String, to: Int): ContactBookSnapshot {
        // The list is rebuilt the same way as in setFavourite, so a lookup that is not a flagged
        // favourite is not found and nothing changes.
        val order = favourites(snapshot.contacts, snapshot.favouriteOrder).map { it.lookup }.toMutableList()
        val from = order.indexOf(lookup)
        if (from < 0) return snapshot
        order.removeAt(from)
        // The index is clamped after the removal: moving "a" in [a,b,c] to 5 clamps to 2 and gives
        // [b,c,a].
        order.add(to.coerceIn(0, order.size), lookup)
        return snapshot.with(favouriteOrder = order.take(MAX_FAVOURITES_ORDER))
    }

    const val MAX_FAVOURITES_ORDER = 200

    /**
     * Splits accented letters into base letter and mark, then removes the marks: "Émile" becomes
     * "emile".
     */
    private fun sortKey(text: String) =
        java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase().trim()

    /**
     * Each entry is written as an object with its label under "l" and its value under "v".
     */
    private fun labeled(items: List<LabeledValue>) = org.json.JSONArray(items.map {
        org.json.JSONObject().put("l", it.label).put("v", it.value)
    })

    /**
     * Always writes version 2 with labeled arrays. Contacts are sanitized before writing. putOpt
     * leaves out null values, so a missing photo, username or account id, or empty notes, adds no
     * key.
     */
    fun encode(snapshot: ContactBookSnapshot): String {
        val root = org.json.JSONObject()
            .put("v", 2)
            .put("syncedAt", snapshot.syncedAt)
            .put("thanked", snapshot.thanked)
            .put("hidden", org.json.JSONArray(snapshot.hidden.take(MAX_HIDDEN)))
            .put("fo", org.json.JSONArray(snapshot.favouriteOrder.take(MAX_FAVOURITES_ORDER)))
        val contacts = sanitize(snapshot.contacts).map { contact ->
            org.json.JSONObject()
                .put("id", contact.id)
                .put("k", contact.lookup)
                .put("n", contact.name)
                .put("pl", labeled(contact.phones))
                .put("el", labeled(contact.mails))
                .putOpt("ph", contact.photoJpeg?.let(Base64.getEncoder()::encodeToString))
                .putOpt("u", contact.username)
                .putOpt("a", contact.accountId)
                .put("ad", labeled(contact.addresses))
                .putOpt("no", contact.notes.takeIf(String::isNotEmpty))
                .put("f", contact.favourite)
                .put("ed", contact.edited)
                .put("lo", contact.local)
        }
        return root.put("contacts", org.json.JSONArray(contacts)).toString()
    }

    /**
     * A missing or unknown "v", or a missing "contacts" array, throws for the whole cache, while a
     * broken contact row is skipped on its own.
     */
    fun decode(text: String): ContactBookSnapshot {
        val root = org.json.JSONObject(text)
        // Both v1 and v2 caches are readable.
        val version = root.getInt("v")
        require(version == 1 || version == 2)
        val list = root.getJSONArray("contacts")
        // At most MAX_CONTACTS rows are read. runCatching turns any row with a missing required
        // field or bad Base64 into null, and mapNotNull drops it.
        val contacts = (0 until list.length().coerceAtMost(MAX_CONTACTS)).mapNotNull { index ->
            runCatching {
                val row = list.getJSONObject(index)
                BookContact(
                    id = row.getLong("id"),
                    lookup = row.getString("k"),
                    name = row.getString("n"),
                    // v1 stored unlabeled values; they are read with the Other label.
                    phones = decodeLabeled(row, "pl", "p"),
                    mails = decodeLabeled(row, "el", "e"),
                    photoJpeg = row.optString("ph").takeIf(String::isNotEmpty)
                        ?.let(Base64.getDecoder()::decode),
                    username = row.optString("u").takeIf(String::isNotEmpty),
                    accountId = row.optString("a").takeIf(String::isNotEmpty),
                    addresses = decodeLabeled(row, "ad", "-"),
                    notes = row.optString("no"),
                    favourite = row.optBoolean("f"),
                    edited = row.optBoolean("ed"),
                    local = row.optBoolean("lo")
                )
            }.getOrNull()
        }
        // Empty strings are dropped, and a missing array gives an empty set.
        val hiddenValues = root.optJSONArray("hidden")?.let { array ->
            (0 until array.length().coerceAtMost(MAX_HIDDEN)).mapNotNull {
                array.optString(it).takeIf(String::isNotEmpty)
            }
        }.orEmpty().toSet()
        // Duplicates are removed, keeping the first position of each lookup.
        val order = root.optJSONArray("fo")?.let { array ->
            (0 until array.length().coerceAtMost(MAX_FAVOURITES_ORDER)).mapNotNull {
                array.optString(it).takeIf(String::isNotEmpty)
            }
        }.orEmpty().distinct()
        // The snapshot is sanitized again, so a hand-edited cache still gets the same caps and
        // sort order.
        return ContactBookSnapshot(sanitize(contacts), root.optLong("syncedAt"), root.optBoolean("thanked"), hiddenValues, order)
    }

    private fun decodeStrings(row: org.json.JSONObject, key: String): List<String> {
        val array = row.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map(array::getString)
    }

    /**
     * The labeled array wins when present, and an item without "l" gets OTHER. Otherwise plain
     * strings under legacyKey are labeled OTHER; decodeStrings returns an empty list when that key
     * is absent.
     */
    private fun decodeLabeled(row: org.json.JSONObject, key: String, legacyKey: String): List<LabeledValue> {
        row.optJSONArray(key)?.let { array ->
            return (0 until array.length()).map {
                val item = array.getJSONObject(it)
                LabeledValue(item.optString("l", OTHER), item.getString("v"))
            }
        }
        return decodeStrings(row, legacyKey).map { LabeledValue(OTHER, it) }
    }

    const val SITE = "https://messenger-site.example"

    fun inviteText(username: String?): String {
        val tag = username?.let { " (I'm @$it)" }.orEmpty()
        return "I'm using CarrierMSG for end-to-end encrypted messages and calls. Join me$tag: $SITE"
    }

    /**
     * number holds the form that SmsRecipient.normalize produced, not the number as the contact
     * stored it.
     */
    class InviteRecipient(val lookup: String, val name: String, val number: String)

    /**
     * The checks run in order and the first failure is returned. Each person then gives their
     * first number that normalizes. Duplicates by number are removed last, so two contacts sharing
     * a number get one text.
     */
    fun invitePlan(people: List<BookContact>, text: String): Result<List<InviteRecipient>> {
        val body = text.trim()
        val failure = when {
            people.isEmpty() -> "Choose at least one person."
            people.size > MAX_INVITE_BATCH -> "Invite up to $MAX_INVITE_BATCH people at a time."
            body.isEmpty() -> "Write a message first."
            body.length > MAX_INVITE_TEXT -> "Keep the message under $MAX_INVITE_TEXT characters."
            else -> null
        }
        failure?.let { return Result.failure(IllegalArgumentException(it)) }
        val recipients = people.distinctBy { it.lookup }.mapNotNull { person ->
            person.numbers.firstNotNullOfOrNull { number ->
                SmsRecipient.normalize(number)?.let { InviteRecipient(person.lookup, person.name, it) }
            }
        }.distinctBy { it.number }
        return if (recipients.isEmpty()) Result.failure(
            IllegalArgumentException("None of these people has a phone number that can get a text.")
        ) else Result.success(recipients)
    }

    /**
     * Uses the same normalize test as invitePlan, so every contact listed here has at least one
     * number that invitePlan can use.
     */
    fun invitable(contacts: List<BookContact>) = contacts.filter { person ->
        person.numbers.any { SmsRecipient.normalize(it) != null }
    }

    /**
     * The limits checked by invitePlan, which also appear in its error messages.
     */
    const val MAX_INVITE_BATCH = 20
    const val MAX_INVITE_TEXT = 600
}
