/*
 * Renders one entry of the read-only MMS attachment list: the item at the index is cast to
 * DisplayMmsAttachment and shown through CompactAttachment with editing off, a select action
 * remembered per attachment, and NoOpAction for removal.
 */
package com.renvotro.midnightmessenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

/** Lazy list item showing an MMS attachment that cannot be removed. */
internal class MmsPreviewItem(
    private val items: List<Any?>,
    private val loadMmsPreview: suspend (String) -> ByteArray?,
    private val selectedAttachmentId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any other item type throws ClassCastException.
        val attachment = items[index] as DisplayMmsAttachment
        CompactAttachment(
            attachment,
            loadMmsPreview,
            false,
            remember(attachment) { SelectAttachmentActionAlt(attachment, selectedAttachmentId) },
            remember { NoOpAction },
        )
    }
}
