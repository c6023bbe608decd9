/*
 * Groups a nullable own profile, a verified flag and a hide-IP mode.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.privacy.HideIpMode
import com.renvotro.midnightmessenger.signalpilot.OwnProfile

class ProveRevealPreview(
    val profile: OwnProfile?,
    val verified: Boolean,
    val hideIp: HideIpMode,
)
