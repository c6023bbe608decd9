/*
 * Lists the roles a group member can hold, checked by GroupRolePolicy.
 */
package com.renvotro.midnightmessenger.messaging

enum class GroupRole { OWNER, ADMIN, MODERATOR, MEMBER, READ_ONLY }
