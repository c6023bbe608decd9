/*
 * Packages an initials avatar for an existing conversation as a (Composer, Int) function that a
 * caller can pass on as slot content. The avatar is seeded from the conversation's displayName,
 * which is captured at construction. Each invoke tags source information, then either calls the
 * stored lambda with the caller's composer or calls skipToGroupEnd to keep what was composed
 * before. While tracing is active, the lambda call is bracketed by trace start and end events.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.renvotro.midnightmessenger.model.Conversation

@OptIn(InternalComposeApi::class)
class ConversationAvatarSlot(
    private val conversation: Conversation,
) : (Composer, Int) -> Unit {
    /** The avatar itself, run below in the caller's composition. */
    private val body: @Composable () -> Unit = { InitialAvatar(seed = conversation.displayName) }

    override fun invoke(composer: Composer, changed: Int) {
        androidx.compose.runtime.sourceInformation(
          composer,
          "C309@19002L28:StartChatSheet.kt#4ygdv8"
        )
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                996863060,
                changed,
                -1,
                "com.renvotro.midnightmessenger.signal.StartChatSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartChatSheet.kt:309)",
            )
          }
          @Suppress("UNCHECKED_CAST") (body as (Composer, Int) -> Unit).invoke(composer, 0)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // This branch is reached when the composer allows a skip.
          composer.skipToGroupEnd()
        }
    }
}
