/*
 * Decides a join request by checking, in order, block status, proof audience, proof expiry,
 * invitation, entry requirements and admin approval; the first failing check decides the result,
 * and JOIN comes only when all pass.
 */
package com.renvotro.midnightmessenger.messaging

object PrivateGroupJoinPolicy {
  fun evaluate(request: PrivateGroupJoinRequest): GroupJoinDecision = when {
    request.blocked -> GroupJoinDecision.BLOCKED
    // A blank group id is also reported as WRONG_AUDIENCE.
    request.groupId.isBlank() || request.applicant.proofAudience != request.applicant.expectedAudience ->
      GroupJoinDecision.WRONG_AUDIENCE

    request.now >= request.applicant.proofExpiresAt -> GroupJoinDecision.PROOF_EXPIRED
    request.joinMode == GroupJoinMode.INVITATION_ONLY && !request.validInvitation ->
      GroupJoinDecision.INVITATION_REQUIRED

    // Applicants missing a required proof are not refused outright; they get read-only browsing.
    !meetsRequirements(request.requirements, request.applicant) ->
      GroupJoinDecision.BROWSE_READ_ONLY

    !request.approvedByAdministrator -> GroupJoinDecision.PENDING_ADMIN_APPROVAL
    else -> GroupJoinDecision.JOIN
  }

  /**
   * Each proof is needed only when the group sets that requirement; for example, a null minimumAge
   * skips the age check even if provesMinimumAge is false.
   */
  private fun meetsRequirements(
    requirements: GroupEntryRequirements,
    proofs: GroupApplicantProofs,
  ): Boolean = (!requirements.verifiedHuman || proofs.verifiedHuman) &&
    (!requirements.governmentId || proofs.governmentId) &&
    (requirements.minimumAge == null || proofs.provesMinimumAge) &&
    (requirements.regionCommitment == null || proofs.provesRegion) &&
    (!requirements.membershipProof || proofs.provesMembership)
}
