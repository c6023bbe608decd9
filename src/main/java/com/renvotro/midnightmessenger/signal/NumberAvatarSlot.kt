/*
 * Wraps an initials avatar for a contact number, seeded from the number's name, as a (Composer,
 * Int) function that a caller can pass as slot content. invoke tags source information and, unless
 * the composer can skip, runs the avatar lambda in the caller's composer. That call sits between
 * trace start and end events, which are emitted only while tracing is on. On a skip, the group's
 * earlier output is kept.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.InternalComposeApi

@OptIn(InternalComposeApi::class)
class NumberAvatarSlot(
    private val contactNumber: ContactNumber,
) : (Composer, Int) -> Unit {
    /** The avatar itself, run below in the caller's composition. */
    private val avatar: @Composable () -> Unit = { InitialAvatar(seed = contactNumber.name) }

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C321@20278L21:StartChatSheet.kt#4ygdv8"
        )
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -1353137403,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:321)",
            )
          }
          @Suppress("UNCHECKED_CAST") (avatar as (Composer, Int) -> Unit).invoke(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
    }
}
