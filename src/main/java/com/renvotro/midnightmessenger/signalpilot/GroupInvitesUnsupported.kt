package com.renvotro.midnightmessenger.signalpilot

/**
 * The relay does not support group invites. Distinct from "couldn't reach" so
 * the UI can say what is actually wrong instead of a vague network error.
 */
class GroupInvitesUnsupported : RelayException(404, "group_invites_unsupported")
