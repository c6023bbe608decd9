/*
 * Checks a removal request in order (target, authorization, biometric, then rotation) and returns
 * the first failure, or `ALLOW` if none fails.
 */
package com.renvotro.midnightmessenger.privacy

object DeviceRemovalPolicy {

    fun evaluate(
        authorization: DeviceRemovalAuthorization,
        currentDeviceId: String
    ): DeviceRemovalDecision =
        when {
            // A device cannot remove itself. A target that is blank or equal to `currentDeviceId`
            // gives `TARGET_INVALID`.
            authorization.targetDeviceId.isBlank() ||
                authorization.targetDeviceId == currentDeviceId -> DeviceRemovalDecision.TARGET_INVALID

            !authorization.authorizedByTrustedDevice &&
                !authorization.authorizedBySeparateMessageRecovery ->
                DeviceRemovalDecision.AUTHORIZATION_REQUIRED

            !authorization.biometricApproved -> DeviceRemovalDecision.BIOMETRIC_REQUIRED

            // Both rotations are required. Rotating direct sessions without group epochs still
            // returns `ROTATION_REQUIRED`.
            !authorization.rotateDirectSessions || !authorization.rotateGroupEpochs ->
                DeviceRemovalDecision.ROTATION_REQUIRED

            else -> DeviceRemovalDecision.ALLOW
        }
}
