/*
 * Builds the invite share text and manages the list of contacts picked for an invite. message
 * fills the template with the name, the lowercased handle and the link, and adds a code line only
 * when the code is non-empty. candidates removes self and current members from the contacts.
 * toggle adds or removes a single id while keeping the list at no more than MAX_PER_SEND.
 */
package com.renvotro.midnightmessenger.signal

import java.util.Locale

/**
 * Community invite helpers: the shareable join link, the share text,
 * and the contact selection for sending invites.
 */
object CommunityInvites {
    /** Most contacts one invite selection may hold. */
    const val MAX_PER_SEND = 20

    /** The shareable handle link, with the handle lowercased. */
    fun link(handle: String): String =
        "https://invite.example/c/${handle.lowercase(Locale.ROOT)}"

    /** The exact share text, with the invite code on its own line when given. */
    fun message(
        name: String,
        handle: String,
        code: String? = null,
        template: String = TEMPLATE,
        codeTemplate: String = CODE_TEMPLATE,
    ): String {
        val link = link(handle)
        // Locale.ROOT keeps the output the same on every device locale. The placeholders are
        // positional, so a custom template can reorder them.
        var text = String.format(Locale.ROOT, template, name, handle.lowercase(Locale.ROOT), link)
        if (!code.isNullOrEmpty()) text += "\n" + String.format(Locale.ROOT, codeTemplate, code)
        return text
    }

    /**
     * Invite candidates: the given contacts minus current members minus
     * self, de-duplicated in their original order.
     */
    fun candidates(contacts: List<String>, members: Set<String>, me: String?): List<String> =
        contacts.filter { it != me && it !in members }.distinct()

    /**
     * Removing an id always works, even at the cap; adding a new id when 20 are already picked
     * returns the list unchanged.
     */
    fun toggle(picked: List<String>, id: String): List<String> = when {
        id in picked -> picked - id
        picked.size >= MAX_PER_SEND -> picked
        else -> picked + id
    }

    // Placeholders: group name, handle, link.
    const val TEMPLATE = "Join %1\$s (@%2\$s) with me on CarrierMSG: %3\$s"
    const val CODE_TEMPLATE = "Invite code: %1\$s"
}
