/*
 * Binds one attachment to a selection state, so invoking it writes the attachment's id into the
 * state and replaces any earlier selection.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

internal class SelectAttachmentAction(
    private val attachment: DisplayMmsAttachment,
    private val selectedAttachmentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedAttachmentId.value = attachment.id
    }
}
