package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

class GroupAvatarSlot(
    private val group: ChatGroup,
) : (Composer, Int) -> Unit {
    /**
     * Draws the group avatar at size 44; onClick is null here.
     */
    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C287@16802L18:StartChatSheet.kt#4ygdv8"
        )
        // Skipped when the low two bits of changed are 2, unless bit 0 forces it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                88313015,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:287)",
            )
          }
          GroupAvatar(group = group, size = 44, onClick = null, composer = composer, changed = 48, default = 4)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // Keeps the group avatar already drawn when nothing changed.
          composer.skipToGroupEnd()
        }
    }
}
