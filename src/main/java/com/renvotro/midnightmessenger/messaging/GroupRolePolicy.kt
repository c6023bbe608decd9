/*
 * Decides whether a group role may perform an action, and for posting it also checks the group's
 * admins-only flag.
 */
package com.renvotro.midnightmessenger.messaging

object GroupRolePolicy {
    fun can(role: GroupRole, action: GroupAction, onlyAdminsCanPost: Boolean): Boolean = when (action) {
        // With the flag off, every role may post; with it on, MEMBER and READ_ONLY cannot.
        GroupAction.POST -> !onlyAdminsCanPost || role in setOf(GroupRole.OWNER, GroupRole.ADMIN, GroupRole.MODERATOR)
        GroupAction.ANNOUNCE, GroupAction.APPROVE_MEMBER, GroupAction.REMOVE_MEMBER -> role in setOf(GroupRole.OWNER, GroupRole.ADMIN)
        GroupAction.INVITE, GroupAction.PIN, GroupAction.MODERATE, GroupAction.START_GROUP_VIDEO -> role in setOf(GroupRole.OWNER, GroupRole.ADMIN, GroupRole.MODERATOR)
    }
}
