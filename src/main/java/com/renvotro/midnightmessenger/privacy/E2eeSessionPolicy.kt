/*
 * Decides whether a private message may be sent by running checks in a fixed order and returning
 * the first failure: provider readiness, device trust, then either the existing session's binding,
 * identity and key age or, with no session, the prekey bundle.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Duration

/** Deterministic send authorization for the audited provider boundary. */
object E2eeSessionPolicy {

    /** Maximum age of a one-to-one session key before rotation is required. */
    val maximumRotationAge: Duration = Duration.ofDays(7)

    fun evaluate(context: PrivateSendContext): PrivateSendDecision {
        if (context.providerState != E2eeProviderState.READY) {
            return PrivateSendDecision.PROVIDER_NOT_READY
        }

        // Both the local and remote devices must be CURRENT or TRUSTED; any other trust state on
        // either side stops the send here.
        val trusted = setOf(DeviceTrustState.CURRENT, DeviceTrustState.TRUSTED)
        if (context.localDevice.trustState !in trusted ||
            context.remoteDevice.trustState !in trusted
        ) {
            return PrivateSendDecision.DEVICE_NOT_TRUSTED
        }

        // Without a session the result comes from the prekey path, which never returns ALLOW.
        val session = context.session ?: return evaluatePrekey(context)

        if (session.localDeviceId != context.localDevice.deviceId ||
            session.remoteDeviceId != context.remoteDevice.deviceId
        ) {
            return PrivateSendDecision.SESSION_BINDING_INVALID
        }

        if (
            session.remoteIdentityChanged ||
            context.remoteDevice.identityKeyCommitment.isBlank()
        ) {
            return PrivateSendDecision.IDENTITY_CHANGED
        }

        // Rotation is due at exactly seven days: a key rotated at noon on day 0 fails from noon on
        // day 7 onward, not only after it.
        if (!context.now.isBefore(session.lastKeyRotationAt + maximumRotationAge)) {
            return PrivateSendDecision.KEY_ROTATION_REQUIRED
        }

        return PrivateSendDecision.ALLOW
    }

    private fun evaluatePrekey(context: PrivateSendContext): PrivateSendDecision {
        val prekey = context.prekeyBundle ?: return PrivateSendDecision.PREKEY_REQUIRED

        val bundleValid =
            prekey.signatureValid &&
                prekey.deviceId == context.remoteDevice.deviceId &&
                prekey.identityKeyCommitment == context.remoteDevice.identityKeyCommitment &&
                prekey.oneTimePrekeyCommitment.isNotBlank()

        if (!bundleValid) return PrivateSendDecision.PREKEY_INVALID
        if (prekey.consumedAt != null) return PrivateSendDecision.PREKEY_ALREADY_USED
        if (context.now >= prekey.expiresAt) return PrivateSendDecision.PREKEY_EXPIRED
        // A valid, unused, unexpired bundle still only means a session must be built before
        // sending.
        return PrivateSendDecision.SESSION_REQUIRED
    }
}
