/*
 * Orders contacts by username, compared case-sensitively by character code.
 */
package com.renvotro.midnightmessenger.signalpilot

class BlockedPeersComparator : Comparator<Contact> {
    override fun compare(o1: Contact, o2: Contact): Int {
        // A null username becomes "~" plus the account ID, which sorts after most ASCII names.
        val a = o1.username ?: ("~" + o1.accountId)
        val b = o2.username ?: ("~" + o2.accountId)
        return a.compareTo(b)
    }
}
