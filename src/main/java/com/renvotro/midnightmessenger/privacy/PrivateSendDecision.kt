/*
 * Lists the outcomes of checking a private send: ALLOW, or one specific reason for refusing.
 */
package com.renvotro.midnightmessenger.privacy

enum class PrivateSendDecision {
    ALLOW,
    PROVIDER_NOT_READY,
    DEVICE_NOT_TRUSTED,
    SESSION_REQUIRED,
    SESSION_BINDING_INVALID,
    IDENTITY_CHANGED,
    PREKEY_REQUIRED,
    PREKEY_INVALID,
    PREKEY_ALREADY_USED,
    PREKEY_EXPIRED,
    KEY_ROTATION_REQUIRED
}
