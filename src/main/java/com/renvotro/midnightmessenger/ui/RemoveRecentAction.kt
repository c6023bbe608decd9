/*
 * A no-argument action that removes one recent call from CallRecents by its id.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.RecentCall

internal class RemoveRecentAction(
    private val call: RecentCall,
) : () -> Unit {
    override fun invoke() {
        CallRecents.remove(id = call.id)
    }
}
