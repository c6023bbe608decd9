/*
 * Maps a permission request to a decision by checking, in order, whether the user started the
 * feature, saw the explanation, and can continue without the permission.
 */
package com.renvotro.midnightmessenger.privacy

object JustInTimePermissionPolicy {
    fun evaluate(request: PermissionRequestPolicy): PermissionDecision {
        if (!request.userStartedFeature) return PermissionDecision.WAIT_UNTIL_NEEDED
        if (!request.explanationShown) return PermissionDecision.EXPLAIN_FIRST
        // If the feature was started and explained but cannot work without the permission, the
        // result is REQUIRED_FOR_SELECTED_FEATURE rather than REQUEST_NOW.
        if (!request.canContinueWithoutPermission) return PermissionDecision.REQUIRED_FOR_SELECTED_FEATURE
        return PermissionDecision.REQUEST_NOW
    }
}
