/*
 * Builds the one-line preview shown under each chat in a chat list, picking a body by message kind
 * (sealed letter, view-once, media-only or text) and then prefixing it for direct or group rows.
 * All wording comes from a Labels instance. The ENGLISH default is checked by identity, so English
 * rows reuse the entry's own snippet() and viewOnceLabel(), while any other Labels, such as one
 * from chatRowLabels, goes through the lookups here.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.MessageFormatting
import com.renvotro.midnightmessenger.signalpilot.ViewOnceText
import java.util.Locale
import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * List-row bodies for [ChatEntry]. Every line is localized
 * via [Labels]; default strings are English.
 */
object ChatRowPreview {
    /**
     * Fields holding %1$s or %2$s are format patterns filled by body, direct and group.
     * readOnceSent and readOnceExpired default to ViewOnceText.label with 4 and 3, the codes
     * viewOnce maps to sent and expired.
     */
    data class Labels(
        val sticker: String = "Sticker",
        val voiceRow: String = "\uD83C\uDFA4 Voice message",
        val voice: String = "Voice message",
        val voiceLength: String = "Voice message \u00B7 %1\$s",
        val video: String = "Video",
        val photo: String = "Photo",
        val viewOnce: String = "View once",
        val photoViewOnce: String = "Photo \u00B7 View once",
        val videoViewOnce: String = "Video \u00B7 View once",
        val opened: String = "Opened",
        val viewOnceExpired: String = "View once \u00B7 Expired",
        val viewOnceSent: String = "View once \u00B7 Sent",
        val readOnce: String = "Read-once message",
        val readOnceSent: String = ViewOnceText.label(4),
        val readOnceExpired: String = ViewOnceText.label(3),
        val letter: String = "✉️ Sealed letter",
        val youLine: String = "You: %1\$s",
        val senderLine: String = "%1\$s: %2\$s",
        val someone: String = "Someone",
        val file: String = "File",
    )

    /**
     * Compared with ===, so a separate Labels() that is equal by value still takes the localized
     * path.
     */
    val ENGLISH = Labels()

    /**
     * Order matters: letter and view-once win over media. The media branch runs only when text and
     * caption are both null, which is why caption!! in the last branch cannot fail. Text is
     * preferred over caption.
     */
    fun body(entry: ChatEntry, l: Labels = ENGLISH): String = when {
        entry.isLetter ->
            if (l === ENGLISH) entry.snippet() else l.letter
        entry.isViewOnce ->
            if (l === ENGLISH) entry.viewOnceLabel() else viewOnce(entry, l)
        entry.text == null && entry.caption == null ->
            when {
                entry.sticker != null -> l.sticker
                entry.attachment?.isAudio == true ->
                    entry.attachment?.durationMs?.takeIf { it > 0 }?.let { ms ->
                        val t = "%d:%02d".format(Locale.ROOT, ms / 60_000, (ms / 1000) % 60)
                        l.voiceLength.format(Locale.ROOT, t)
                    } ?: l.voiceRow
                entry.attachment?.isVideo == true -> l.video
                entry.attachment?.isFile == true ->
                    "📎 ${entry.attachment?.name ?: l.file}"
                // Any other attachment, or an inline JPEG alone, counts as a photo; an entry with
                // none of these yields an empty body.
                entry.imageJpeg != null || entry.attachment != null -> l.photo
                else -> ""
            }
        else -> MessageFormatting.preview(entry.text ?: entry.caption!!)
    }

    fun direct(entry: ChatEntry, l: Labels = ENGLISH): String {
        val b = body(entry, l)
        // format here uses the default locale, unlike the Locale.ROOT formatting inside body.
        return if (entry.outgoing) l.youLine.format(b) else b
    }

    fun group(entry: ChatEntry, senderName: String?, l: Labels = ENGLISH): String {
        val b = body(entry, l)
        // A null senderName is shown as the someone label.
        return if (entry.outgoing) l.youLine.format(b)
        else l.senderLine.format(senderName ?: l.someone, b)
    }

    /**
     * Shorter variant of body: voice has no duration, an unknown attachment becomes photo, and
     * view-once only tells text from media, not its state. The final branch previews
     * entry.snippet() rather than text or caption.
     */
    fun snippet(entry: ChatEntry, l: Labels = ENGLISH): String = when {
        l === ENGLISH
            && (
                entry.isLetter || entry.isViewOnce || entry.sticker != null ||
                    entry.text == null && entry.caption == null
                ) ->
            entry.snippet()
        entry.isLetter -> l.letter
        entry.isViewOnce -> if (entry.onceText) l.readOnce else l.viewOnce
        entry.sticker != null -> l.sticker
        entry.text == null && entry.caption == null ->
            when {
                entry.attachment?.isVideo == true -> l.video
                entry.attachment?.isAudio == true -> l.voice
                entry.attachment?.isFile == true -> "📎 ${entry.attachment?.name ?: l.file}"
                else -> l.photo
            }
        else -> MessageFormatting.preview(entry.snippet())
    }

    // once: 1 unopened, 2 opened, 3 expired, 4 sent
    private fun viewOnce(entry: ChatEntry, l: Labels): String {
        // onceText switches to read-once wording; both tables return "" for any code outside 1 to
        // 4.
        if (entry.onceText) {
            return when (entry.once) {
                1 -> l.readOnce
                2 -> l.opened
                3 -> l.readOnceExpired
                4 -> l.readOnceSent
                else -> ""
            }
        }
        return when (entry.once) {
            1 ->
                if (entry.attachment?.isVideo == true) l.videoViewOnce else l.photoViewOnce
            2 -> l.opened
            3 -> l.viewOnceExpired
            4 -> l.viewOnceSent
            else -> ""
        }
    }
}

/**
 * Reads the strings from the given context's resources and joins composite labels with " · ", so
 * the result follows that context's locale and should be rebuilt when the locale changes.
 */
fun chatRowLabels(context: Context): ChatRowPreview.Labels {
    val oncePrefix = context.getString(R.string.chat_preview_view_once)
    val photoWord = context.getString(R.string.chat_preview_photo)
    val videoWord = context.getString(R.string.chat_preview_video)
    val voiceWord = context.getString(R.string.chat_preview_voice)
    return ChatRowPreview.Labels(
        sticker = context.getString(R.string.chat_preview_sticker),
        voiceRow = "🎤 $voiceWord",
        voice = voiceWord,
        voiceLength = context.getString(R.string.chatlist_voice_length),
        video = videoWord,
        photo = photoWord,
        viewOnce = oncePrefix,
        photoViewOnce = "$photoWord · $oncePrefix",
        videoViewOnce = "$videoWord · $oncePrefix",
        opened = context.getString(R.string.chat_preview_opened),
        viewOnceExpired = "$oncePrefix · ${context.getString(R.string.chat_preview_expired)}",
        viewOnceSent = "$oncePrefix · ${context.getString(R.string.chat_preview_sent)}",
        readOnce = context.getString(R.string.chat_once_unopened),
        readOnceSent = context.getString(R.string.chat_once_sent),
        readOnceExpired = context.getString(R.string.chat_once_expired),
        letter = "✉️ ${context.getString(R.string.chat_preview_letter)}",
        youLine = context.getString(R.string.chat_preview_you_line),
        senderLine = context.getString(R.string.chat_preview_sender_line),
        someone = context.getString(R.string.chat_preview_someone),
        file = context.getString(R.string.file_generic),
    )
}
