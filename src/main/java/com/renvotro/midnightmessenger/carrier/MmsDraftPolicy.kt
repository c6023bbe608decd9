/*
 * Checks a draft and returns user-facing problem messages, or an empty list when no rule fails.
 */
package com.renvotro.midnightmessenger.carrier

object MmsDraftPolicy {
    fun validate(draft: MmsDraft, maximumMessageBytes: Int, attachmentBytes: Long): List<String> = buildList {
        if (draft.recipients.isEmpty()) add("Add at least one recipient")
        if (draft.recipients.any(String::isBlank)) add("A recipient is invalid")
        // Whitespace-only text counts as no text, so blank text with no attachments fails.
        if (draft.text.isNullOrBlank() && draft.attachmentIds.isEmpty()) {
            add("Add a message or attachment")
        }
        // The caller supplies attachmentBytes, because the draft holds only attachment ids.
        if (attachmentBytes > maximumMessageBytes) add("Attachments exceed the carrier limit")
        if (draft.subscriptionId < 0) add("Choose a valid SIM")
    }
}
