package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.signalpilot.Contact

class ContactBadgesSlot(
    private val picking: Boolean,
    private val picked: Boolean,
    private val contact: Contact,
) : (Composer, Int) -> Unit {
    /**
     * Draws the pick mark, shown only while picking, followed by the profile button.
     */
    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C292@17290L26:StartChatSheet.kt#4ygdv8"
        )
        // When the low two bits of changed are 2, the body is skipped unless bit 0 forces it.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                1682167718,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:292)",
            )
          }
          if (picking) {
            // Each branch opens exactly one replace group, with its own key, so the shared
            // endReplaceGroup below always closes it.
            composer.startReplaceGroup(1655474198)
            androidx.compose.runtime.sourceInformation(
              composer,
              "292@17272L16"
            )
            PickMark(selected = picked, composer = composer, changed = 0)
          } else {
            // An empty group keeps the group structure the same shape when no mark is shown.
            composer.startReplaceGroup(-237042724)
          }
          composer.endReplaceGroup()
          // The profile button is drawn in both modes, after the optional mark.
          ProfileButton(accountId = contact.accountId, composer = composer, changed = 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
    }
}
