/*
 * Enumerates the group actions, from posting and moderation to starting group video.
 */
package com.renvotro.midnightmessenger.messaging

enum class GroupAction {
    POST,
    ANNOUNCE,
    INVITE,
    APPROVE_MEMBER,
    REMOVE_MEMBER,
    PIN,
    MODERATE,
    START_GROUP_VIDEO,
}
