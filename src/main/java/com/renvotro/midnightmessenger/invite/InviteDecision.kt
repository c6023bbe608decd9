/*
 * Possible outcomes of checking whether an invite may be redeemed.
 */
package com.renvotro.midnightmessenger.invite

enum class InviteDecision { ALLOW, EXPIRED, REVOKED, USED_UP, WRONG_RECIPIENT, INVALID_SECRET }
