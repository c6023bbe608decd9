/*
 * Builds a list of frequent people from recent calls and recent Signal chats, leaving out pinned
 * favourites. Each call or chat maps to a person key. The first person seen for a key is kept in a
 * map, and every event is added to an activity list with a kind. FrequentPeople.rank orders the
 * keys, which are then mapped back to people. Any exception along the way produces an empty list
 * instead of a partial one.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.calling.RecentDirection
import com.renvotro.midnightmessenger.calling.RecentKind
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.CallPeople
import com.renvotro.midnightmessenger.contacts.CallPerson
import com.renvotro.midnightmessenger.contacts.FrequentPeople
import com.renvotro.midnightmessenger.contacts.PrivatePeer
import com.renvotro.midnightmessenger.signal.SignalMessaging
import kotlinx.coroutines.CoroutineScope

/** Ranking of the frequent people by real activity (calls and chats). */
internal suspend fun CoroutineScope.rankFrequentPeople(
    calls: List<RecentCall>,
    contacts: List<BookContact>,
    peers: List<PrivatePeer>,
    privateNumber: String,
    favourites: List<CallPerson>,
): List<CallPerson> = runCatching {
    // Keyed by person key so repeated calls or chats with the same person merge. putIfAbsent keeps
    // the first entry, so a call-derived person wins over an inbox-derived one with the same key.
    val people = HashMap<String, CallPerson>()
    val activity = ArrayList<FrequentPeople.Activity>()

    calls.forEach { call ->
        val person = recentCallPerson(call, contacts, peers, privateNumber)
        // Calls whose person yields no key are dropped entirely, with neither a person nor
        // activity recorded.
        val key = CallPeople.personKey(person) ?: return@forEach
        people.putIfAbsent(key, person)
        activity += FrequentPeople.Activity(
            key = key,
            at = call.at,
            kind = when {
                // HANDOFF is tested first, so a handoff counts as unanswered whatever its
                // direction.
                call.kind == RecentKind.HANDOFF -> FrequentPeople.Kind.CALL_UNANSWERED
                call.direction == RecentDirection.MISSED -> FrequentPeople.Kind.CALL_MISSED
                call.direction == RecentDirection.NO_ANSWER -> FrequentPeople.Kind.CALL_UNANSWERED
                else -> FrequentPeople.Kind.CALL_CONNECTED
            },
        )
    }

    // If the own account id can't be read, self becomes null and ranking continues rather than
    // failing.
    val self = runCatching { SignalMessaging.myAccountId() }.getOrNull()
    // Only the first 40 inbox entries are scanned; the own account, AI hosts and blocked accounts
    // contribute nothing.
    SignalMessaging.inbox().take(40).forEach { (handshake, _) ->
        if (handshake.accountId == self || handshake.aiHost) return@forEach
        if (SignalMessaging.isBlocked(handshake.accountId)) return@forEach
        val key = "a:" + handshake.accountId
        people.putIfAbsent(
            key,
            CallPeople.fromPeer(
                PrivatePeer(
                    handshake.accountId, handshake.username, handshake.displayName, handshake.avatarJpeg,
                ),
                contacts,
            ),
        )
        // Only the last 40 messages of each conversation are scanned, and only those with kind 0
        // count as activity.
        SignalMessaging.conversation(handshake.accountId).takeLast(40).forEach { chat ->
            if (chat.kind == 0) {
                activity += FrequentPeople.Activity(
                    key = key,
                    at = chat.at,
                    kind = if (chat.outgoing) FrequentPeople.Kind.MESSAGE_SENT
                    else FrequentPeople.Kind.MESSAGE_RECEIVED,
                )
            }
        }
    }

    val pinned = favourites.mapNotNull { CallPeople.personKey(it) }.toSet()
    // Keys returned by rank with no entry in people are dropped by mapNotNull.
    FrequentPeople.rank(
        activity = activity,
        now = System.currentTimeMillis(),
        exclude = pinned,
    ).mapNotNull { people[it] }
}.getOrDefault(emptyList())
