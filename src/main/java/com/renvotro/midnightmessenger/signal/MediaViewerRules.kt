package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.LinkPreviews

/**
 * What the viewer may offer for a given message, as pure functions.
 *
 * The rules:
 *   - view-once and sealed-letter messages never enter the viewer.
 *   - disappearing (expiry or read timer set): not savable, not forwardable.
 *   - save: photos and videos only, on SDK >= 29.
 */
object MediaViewerRules {

    /** The kinds the grid and the viewer both speak. */
    enum class Kind { PHOTO, VIDEO, FILE }

    /**
     * The kind of a message's attachment; null when there is none, the message is not
     * eligible, or the attachment is audio.
     */
    fun kind(e: ChatEntry): Kind? {
        val a = e.attachment ?: return null
        if (!eligible(e)) return null
        return when {
            // Audio is checked first, so an audio attachment gets no kind even if its mime starts
            // with image/.
            a.isAudio -> null
            a.mime.startsWith("image/") -> Kind.PHOTO
            // Video comes from the flag, not the mime, and only after the image test.
            a.isVideo -> Kind.VIDEO
            else -> Kind.FILE
        }
    }

    /** A message with an expiry or a read timer. */
    fun disappearing(e: ChatEntry): Boolean = e.expiresAt != null || e.readTimer > 0

    /** The slice the viewer pages over: images and videos only. */
    fun items(entries: List<ChatEntry>): List<ChatEntry> = entries.filter {
        // Files are excluded, so indexOf positions count photos and videos only.
        kind(it) == Kind.PHOTO || kind(it) == Kind.VIDEO
    }

    /** Where to open, in the filtered [items] list. -1 when no item has that attachment. */
    fun indexOf(items: List<ChatEntry>, attachmentId: String): Int =
        items.indexOfFirst { it.attachment?.id == attachmentId }

    /**
     * A null kind fails the photo or video test, and FILE is never savable.
     */
    fun canSave(e: ChatEntry, sdk: Int): Boolean =
        sdk >= 29 && kind(e).let { it == Kind.PHOTO || it == Kind.VIDEO } && !disappearing(e)

    /**
     * Unlike save, FILE counts here, so any eligible, non-disappearing attachment can be
     * forwarded.
     */
    fun canForward(e: ChatEntry): Boolean = kind(e) != null && !disappearing(e)

    /** Whether to show the privacy note: an outgoing, non-animated photo or video. */
    fun showsPrivacyNote(e: ChatEntry, animated: Boolean): Boolean =
        e.outgoing && !animated && kind(e).let { it == Kind.PHOTO || it == Kind.VIDEO }

    /** The gallery tabs. Links are text messages, not bytes; they get their own pass. */
    enum class Tab { PHOTOS, VIDEOS, FILES, LINKS }

    /**
     * The result is a reversed view, last entry first; LINKS is empty because links() builds that
     * tab.
     */
    fun gallery(entries: List<ChatEntry>, tab: Tab): List<ChatEntry> = when (tab) {
        Tab.PHOTOS -> entries.filter { kind(it) == Kind.PHOTO }
        Tab.VIDEOS -> entries.filter { kind(it) == Kind.VIDEO }
        Tab.FILES -> entries.filter { kind(it) == Kind.FILE }
        Tab.LINKS -> emptyList()
    }.asReversed()

    /** The total across every tab. */
    fun count(entries: List<ChatEntry>): Int =
        entries.count { kind(it) != null } + links(entries).size

    /**
     * Every distinct URL that [LinkPreviews] finds in the eligible messages' text or
     * caption, in reverse order: the links tab.
     */
    fun links(entries: List<ChatEntry>): List<String> = entries.asReversed()
        .filter { eligible(it) }
        .flatMap { LinkPreviews.urlsIn(it.text ?: it.caption ?: "") }
        .distinct()

    /**
     * View-once and sealed letters drop out of every list here, links included.
     */
    private fun eligible(e: ChatEntry): Boolean =
        e.isMessage && !e.isViewOnce && !e.isSealedLetter

    /** The MediaStore folder to save into, matched to the kind. */
    fun relativeFolder(mime: String): String =
        if (mime.startsWith("video/")) "Movies/CarrierMSG" else "Pictures/CarrierMSG"

    /** A file extension that matches the mime type. */
    fun extension(mime: String): String = when (mime.lowercase()) {
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "image/heic" -> "heic"
        "video/mp4" -> "mp4"
        "video/quicktime" -> "mov"
        "video/webm" -> "webm"
        else -> when {
            // Unlisted subtypes fall back by family: video/3gpp gives mp4, application/pdf gives
            // jpg.
            mime.startsWith("video/") -> "mp4"
            else -> "jpg"
        }
    }
}
