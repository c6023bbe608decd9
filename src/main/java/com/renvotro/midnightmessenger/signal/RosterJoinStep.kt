/*
 * Function object that holds a joining person's id and time and builds a roster Step from any
 * person list through GroupCallRoster.joined.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster

/** Roster step for someone joining the group call */
private class RosterJoinStep(private val id: String, private val now: Long) :
    (List<GroupCallRoster.Person>) -> GroupCallRoster.Step {
    override fun invoke(it: List<GroupCallRoster.Person>): GroupCallRoster.Step {
        return GroupCallRoster.joined(it, id, now)
    }
}
