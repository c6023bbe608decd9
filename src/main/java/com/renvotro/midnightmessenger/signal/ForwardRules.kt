package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry

/**
 * Decides whether a message may be forwarded.
 *
 * Pure functions with no Context and no session state, so the policy can be tested
 * against every kind of message without building the app around it.
 *
 * A disappearing message, as MediaViewerRules sees it, is never forwarded.
 */
object ForwardRules {

    /** Most chats a single forward can go to. */
    const val MAX_CHATS = 5

    /**
     * What a message is made of, as far as forwarding cares.
     * A sticker wins over anything else, then any attachment or image is media, and
     * only a non-blank text on its own counts as text.
     */
    enum class Content(val wire: String) {
        TEXT("text"),
        MEDIA("media"),
        STICKER("sticker"),
        NONE("none"),
    }

    /**
     * The verdict on a forward, with the wire name for what stopped it.
     */
    enum class Check(val wire: String) {
        OK("ok"),
        NOT_MESSAGE("not_message"),
        VIEW_ONCE("view_once"),
        SEALED_LETTER("sealed_letter"),
        DISAPPEARING("disappearing"),
        PAYMENT("payment"),
        POLL("poll"),
        NOTHING("nothing"),           // no text, no media, nothing to carry
    }

    /**
     * The pure core: arguments, not a ChatEntry you have to build. The first reason in
     * this order that applies is the verdict.
     */
    fun check(
        message: Boolean, viewOnce: Boolean, sealedLetter: Boolean, disappearing: Boolean,
        payment: Boolean, poll: Boolean, content: Content,
    ): Check = when {
        // Order sets the reported reason: a view-once message that also disappears reports
        // VIEW_ONCE.
        !message -> Check.NOT_MESSAGE
        viewOnce -> Check.VIEW_ONCE
        sealedLetter -> Check.SEALED_LETTER
        disappearing -> Check.DISAPPEARING
        payment -> Check.PAYMENT
        poll -> Check.POLL
        content == Content.NONE -> Check.NOTHING
        else -> Check.OK
    }

    fun content(e: ChatEntry): Content = when {
        // A sticker with a caption still counts as STICKER, and text is only looked at when there
        // is no media.
        e.sticker != null -> Content.STICKER
        e.attachment != null || e.imageJpeg != null -> Content.MEDIA
        e.text.isNullOrBlank() -> Content.NONE
        else -> Content.TEXT
    }

    /**
     * A wallet counts as a payment, so either one alone blocks the forward.
     */
    fun check(e: ChatEntry): Check = check(
        e.isMessage, e.isViewOnce, e.isSealedLetter, MediaViewerRules.disappearing(e),
        e.payment != null || e.wallet != null, e.poll != null, content(e),
    )

    fun canForward(e: ChatEntry): Boolean = check(e) == Check.OK

    /**
     * Result of the chooser's toggle: the new selection, and whether the pick was refused
     * because the selection was already full. A chat beyond the cap is refused rather than
     * silently added.
     */
    class Pick(val selected: List<String>, val full: Boolean)

    fun toggle(selected: List<String>, chat: String): Pick = when {
        /**
         * Removing a chat is always allowed, even at the cap; the list never holds duplicates
         * because a chat is only added when absent.
         */
        chat in selected -> Pick(selected - chat, full = false)
        /**
         * With 5 chats already picked a sixth is refused and the list comes back unchanged, so the
         * caller can say why.
         */
        selected.size >= MAX_CHATS -> Pick(selected, full = true)
        else -> Pick(selected + chat, full = false)
    }
}
