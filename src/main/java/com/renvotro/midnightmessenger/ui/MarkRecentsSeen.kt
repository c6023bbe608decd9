/*
 * A suspending no-argument action whose only step is calling CallRecents.markSeen.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.calling.CallRecents

private class MarkRecentsSeen : suspend () -> Unit {
    override suspend operator fun invoke() {
        CallRecents.markSeen()
    }
}
