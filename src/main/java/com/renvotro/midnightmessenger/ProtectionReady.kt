/*
 * Reports readiness straight from the state's ready flag.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.privacy.AppProtectionState

internal fun isProtectionReady(protectionState: AppProtectionState): Boolean {
    return protectionState.ready
}
