/*
 * Bundles every input PrivateGroupJoinPolicy reads, including the evaluation time, so the decision
 * depends only on this value.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class PrivateGroupJoinRequest(
  val groupId: String,
  val joinMode: GroupJoinMode,
  val requirements: GroupEntryRequirements,
  val applicant: GroupApplicantProofs,
  val validInvitation: Boolean,
  val approvedByAdministrator: Boolean,
  val blocked: Boolean,
  val now: Instant,
)
