package com.renvotro.midnightmessenger.signalpilot

/**
 * Entries are immutable. with() keeps every field it doesn't take; erasedViewOnce() clears text,
 * image, caption and attachment, and resets preview, effect, ai, letter, translation and
 * forwarding fields to their defaults.
 */
class ChatEntry(
    /** The peer's account id. */
    val peerAccountId: String,
    val outgoing: Boolean,
    val text: String?,
    /** Optional preview JPEG. */
    val imageJpeg: ByteArray?,
    /** Caption for imageJpeg. */
    val caption: String?,
    val at: Long,
    val groupId: String? = null,
    /** Sender's account id; when null, incoming entries are attributed to [peerAccountId]. */
    val fromAccountId: String? = null,
    val attachment: AttachmentRef? = null,
    val expiresAt: Long? = null,
    val delivered: Boolean = false,
    val reactions: Map<String, String> = emptyMap(),
    val quote: Quote? = null,
    /** One of MESSAGE, NOTICE, DELETED, REMOVED. */
    val kind: Int = MESSAGE,
    val edited: Boolean = false,
    val receivedAt: Long? = null,
    val read: Boolean = false,
    val payment: PaymentRequestRef? = null,
    val mentionsMe: Boolean = false,
    /** Non-null when this message is a sticker. */
    val sticker: String? = null,
    val poll: PollRef? = null,
    val wallet: WalletAskRef? = null,
    /** View-once state, one of the ONCE_ constants. */
    val once: Int = ONCE_NONE,
    val preview: LinkPreview? = null,
    val automatic: Boolean = false,
    val effect: MessageEffect? = null,
    val ai: AiAuthorship? = null,
    val readTimer: Int = 0,
    /** Non-null marks a sealed letter (outside groups). */
    val sealedUntil: Long? = null,
    /** The sealed letter has been opened. */
    val letterOpened: Boolean = false,
    /** On-device translation display state. */
    val translated: TranslationMark? = null,

    val deliveredAt: Long? = null,
    val readAt: Long? = null,
    val forwarded: Boolean = false,

    /** View-once renders text instead of media. */
    val onceText: Boolean = false,
    val onceWords: String? = null
) {
    /** The author of the entry: [me] when outgoing, otherwise the sender or the peer. */
    fun author(me: String): String = if (outgoing) me else (fromAccountId ?: peerAccountId)

    val isMessage: Boolean get() = kind == MESSAGE

    /**
     * Any state but ONCE_NONE counts, including opened, expired and sent, so snippet() never shows
     * their content.
     */
    val isViewOnce: Boolean get() = once != ONCE_NONE

    /** Copy with the given fields replaced; everything else is kept. */
    internal fun with(
        expiresAt: Long? = this.expiresAt,
        delivered: Boolean = this.delivered,
        reactions: Map<String, String> = this.reactions,
        quote: Quote? = this.quote,
        text: String? = this.text,
        edited: Boolean = this.edited,
        receivedAt: Long? = this.receivedAt,
        read: Boolean = this.read,
        poll: PollRef? = this.poll,
        preview: LinkPreview? = this.preview,
        readTimer: Int = this.readTimer,
        letterOpened: Boolean = this.letterOpened,
        translated: TranslationMark? = this.translated,
        deliveredAt: Long? = this.deliveredAt,
        readAt: Long? = this.readAt
    ): ChatEntry =
        ChatEntry(
            peerAccountId, outgoing, text, imageJpeg, caption, at, groupId, fromAccountId, attachment,
            expiresAt, delivered, reactions, quote, kind, edited, receivedAt, read, payment,
            mentionsMe, sticker, poll, wallet, once, preview, automatic, effect, ai, readTimer,
            sealedUntil, letterOpened, translated, deliveredAt, readAt, forwarded, onceText, onceWords
        )

    /**
     * A sealedUntil on a group entry is ignored, so letters exist only outside groups.
     */
    val isLetter: Boolean get() = sealedUntil != null && groupId == null
    /**
     * Only the recipient's unopened copy is sealed; the sender's copy never is.
     */
    val isSealedLetter: Boolean get() = isLetter && !outgoing && !letterOpened

    /** Copy with the view-once content cleared and [once] set to [state]. */
    internal fun erasedViewOnce(state: Int): ChatEntry =
        ChatEntry(
            peerAccountId, outgoing, null, null, null, at, groupId, fromAccountId, null,
            expiresAt, delivered, reactions, quote, kind, edited, receivedAt, read, payment,
            mentionsMe, sticker, poll, wallet, state,
            readTimer = readTimer, deliveredAt = deliveredAt, readAt = readAt, onceText = onceText
        )

    /** Label for a view-once bubble; empty when the entry is not view-once. */
    fun viewOnceLabel(): String = if (onceText) {
        // Text view-once states take their label from ViewOnceText; the media labels below don't
        // apply.
        ViewOnceText.label(once)
    } else when (once) {
    ONCE_UNOPENED -> {
        // Anything not marked video, including a missing attachment, is labelled a photo.
        val type = if (attachment?.isVideo == true) "Video" else "Photo"
        "$type · View once"
    }
    ONCE_OPENED -> "Opened"
    ONCE_EXPIRED -> "View once · Expired"
    ONCE_SENT -> "View once · Sent"
    else -> ""
}

    /** One-line preview, at most 120 characters. */
    fun snippet(): String =
        if (isLetter) "✉️ Sealed letter"
        else if (isViewOnce) (if (onceText) "Read-once message" else "View once")
        else (sticker?.let { "Sticker" }
            ?: text ?: caption ?: when {
                // Precedence is sticker, then text, then caption, then attachment type; no
                // attachment reads as a photo. The 120-character cap applies only to this branch.
                attachment?.isVideo == true -> "Video"
                attachment?.isAudio == true -> "Voice message"
                attachment?.isFile == true -> "📎 ${attachment.name ?: "File"}"
                else -> "Photo"
            }).take(120)

    companion object {
        const val MESSAGE = 0
        const val NOTICE = 1
        const val DELETED = 2
        const val REMOVED = 3

        // Shares the value 3 with REMOVED. kind and once are separate fields, so the two sets
        // never mix.
        const val ONCE_EXPIRED = 3

        // 14 days: 14 × 24 × 3,600,000 ms = 1,209,600,000.
        const val ONCE_EXPIRY_MS = 1_209_600_000L
        /** View-once states. */
        const val ONCE_NONE = 0
        const val ONCE_UNOPENED = 1
        const val ONCE_OPENED = 2
        const val ONCE_SENT = 4
    }
}
