/*
 * Keeps a capped multi-selection of deletable messages, matched by id, and checks that a selection
 * is valid.
 */
package com.renvotro.midnightmessenger.data

object MessageSelection {
    const val MAX = 100

    /**
     * An already selected message is removed even if it can no longer be deleted. A new one is
     * added only below 100 and if deletable.
     */
    fun toggle(
        selected: List<DisplayMessage>,
        message: DisplayMessage,
    ): List<DisplayMessage> = if (selected.any { it.id == message.id })
        selected.filterNot { it.id == message.id }
    else if (selected.size < MAX && MessageLifecyclePolicy.canDelete(message)) {
        selected + message
    } else {
        selected
    }

    fun valid(messages: List<DisplayMessage>) =
        messages.isNotEmpty() && messages.size <= MAX &&
            messages.distinctBy { it.id }.size == messages.size &&
            messages.all(MessageLifecyclePolicy::canDelete)
}
