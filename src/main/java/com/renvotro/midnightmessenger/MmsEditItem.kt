/*
 * Renders one entry of the editable MMS strip: the item at the index is cast to
 * DisplayMmsAttachment and passed to CompactAttachment with the preview loader, the edit flag, and
 * remembered select and remove actions.
 */
package com.renvotro.midnightmessenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

/** Thumbnail strip item for the MMS draft composer. */
internal class MmsEditItem(
    private val items: List<Any?>,
    private val loadMmsPreview: suspend (String) -> ByteArray?,
    private val mayEdit: Boolean,
    private val onRemoveMmsAttachment: (String) -> Unit,
    private val selectedAttachmentId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the list holds any other type.
        val attachment = items[index] as DisplayMmsAttachment
        CompactAttachment(
            attachment,
            loadMmsPreview,
            mayEdit,
            remember(attachment) { SelectAttachmentAction(attachment, selectedAttachmentId) },
            remember(onRemoveMmsAttachment, attachment) {
                // Keyed on both the callback and the attachment, so a new removal callback
                // rebuilds the action.
                RemoveAttachmentAction(onRemoveMmsAttachment, attachment)
            },
        )
    }
}
