/*
 * Adapts a contact's avatar into a plain (Composer, Int) function that a caller can hand over as
 * composable slot content. The Contact is captured once at construction, and the avatar lambda is
 * built from it at that point. invoke tags source information, then does one of two things: it
 * runs the lambda in the caller's composer, wrapped in trace events while a trace is running, or
 * it skips the group so the earlier output stays.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.Contact

@OptIn(InternalComposeApi::class)
class ContactAvatarSlot(
    private val contact: Contact,
) : (Composer, Int) -> Unit {
    /** The avatar itself, run below in the caller's composition. */
    private val body: @Composable () -> Unit = { ContactAvatar(contact = contact, size = 44) }

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C292@17222L20:StartChatSheet.kt#4ygdv8"
        )
        // When changed is 6, the low two bits give 6 and 3 = 2, so the composer may skip; when
        // changed is 0 or 1, the bits mark the parameters as changed.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                1157361607,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:292)",
            )
          }
          @Suppress("UNCHECKED_CAST") (body as (Composer, Int) -> Unit).invoke(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
    }
}
