/*
 * Binds one attachment to a removal callback, so invoking it passes that attachment's id to the
 * callback.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

internal class RemoveAttachmentAction(
    private val onRemoveMmsAttachment: (String) -> Unit,
    private val attachment: DisplayMmsAttachment,
) : () -> Unit {
    override fun invoke() {
        onRemoveMmsAttachment(attachment.id)
    }
}
