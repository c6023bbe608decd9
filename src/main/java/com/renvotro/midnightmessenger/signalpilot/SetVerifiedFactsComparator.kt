/*
 * Orders statements by their field's position in VerifiedFacts.ALL_FIELDS. A field missing from
 * that list gets -1 and sorts first.
 */
package com.renvotro.midnightmessenger.signalpilot

class SetVerifiedFactsComparator : Comparator<VerifiedFacts.Statement> {
    override fun compare(o1: VerifiedFacts.Statement, o2: VerifiedFacts.Statement): Int {
        val a = VerifiedFacts.ALL_FIELDS.indexOf(o1.field)
        val b = VerifiedFacts.ALL_FIELDS.indexOf(o2.field)
        return a.compareTo(b)
    }
}
