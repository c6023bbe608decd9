/*
 * Turns the trailing badges of a contact row into a (Composer, Int) function for use as slot
 * content. The picking flag, the picked flag and the contact are fixed at construction. While
 * picking, a pick mark drawn from picked comes before the profile button, and the button always
 * shows with the contact's accountId. invoke records source information, then either runs that
 * content in the caller's composer, traced when tracing is on, or skips the group.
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
class ContactBadgesSlot(
    private val picking: Boolean,
    private val picked: Boolean,
    private val contact: Contact,
) : (Composer, Int) -> Unit {
    /** The pick mark (while picking) and the profile button, run below in the caller's composition. */
    private val body: @Composable () -> Unit = {
        if (picking) PickMark(selected = picked)
        ProfileButton(accountId = contact.accountId)
    }

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C292@17290L26:StartChatSheet.kt#4ygdv8"
        )
        // If the low two bits of changed equal 2, as with changed = 2, the composer is allowed to
        // skip.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                1682167718,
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
