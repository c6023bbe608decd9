/*
 * Private suspending wrapper that delegates to UnifiedPushWake.refresh with the given context.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

private suspend fun refreshUnifiedPushWake(context: Context) {
    UnifiedPushWake.refresh(context)
}
