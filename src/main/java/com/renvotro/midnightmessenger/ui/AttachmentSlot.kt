/*
 * Draws caller-supplied attachment content keyed by the message id, or nothing when no content
 * lambda is given.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.Composable
import com.renvotro.midnightmessenger.data.DisplayMessage

@Composable
private fun AttachmentSlot(
    message: DisplayMessage,
    localAttachmentContent: (@Composable (String) -> Unit)?
) {
    localAttachmentContent?.invoke(message.id)
}
