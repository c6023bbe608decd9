/*
 * Exposes a chat group's avatar as a (Composer, Int) function that can be used as slot content;
 * the avatar is drawn at size 44 with no click handler. The group is captured when the slot is
 * built. invoke writes source information, then either runs the avatar lambda in the caller's
 * composer or skips the group when the composer allows it. The lambda is called with change flags
 * 0 and is bracketed by trace events while a trace is in progress.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

@OptIn(InternalComposeApi::class)
class GroupAvatarSlot(
    private val group: ChatGroup,
) : (Composer, Int) -> Unit {
    /** The avatar itself, run below in the caller's composition. */
    private val body: @Composable () -> Unit = { GroupAvatar(group = group, size = 44, onClick = null) }

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C287@16802L18:StartChatSheet.kt#4ygdv8"
        )
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                88313015,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:287)",
            )
          }
          // A composable lambda takes a Composer and change flags at runtime, which is why this
          // cast works.
          @Suppress("UNCHECKED_CAST") (body as (Composer, Int) -> Unit).invoke(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
    }
}
