/*
 * Binds one attachment to a selection state; each call stores that attachment's id as the selected
 * id and overwrites the previous value.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

internal class SelectAttachmentActionAlt(
    private val attachment: DisplayMmsAttachment,
    private val selectedAttachmentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedAttachmentId.value = attachment.id
    }
}
