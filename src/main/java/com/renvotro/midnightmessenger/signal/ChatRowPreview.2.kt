package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/**
 * Builds every preview label from string resources. Combined labels join their parts with " · ",
 * and the view-once word leads in the expired and sent labels but trails in the photo and video
 * ones.
 */
fun chatRowLabels(context: Context): ChatRowPreview.Labels {
    // Read once because four of the combined labels reuse it.
    val oncePrefix = context.getString(R.string.chat_preview_view_once)
    val photoWord = context.getString(R.string.chat_preview_photo)
    val videoWord = context.getString(R.string.chat_preview_video)
    val voiceWord = context.getString(R.string.chat_preview_voice)
    return ChatRowPreview.Labels(
        sticker = context.getString(R.string.chat_preview_sticker),
        voice = "🎤 $voiceWord",
        voiceWord = voiceWord,
        voiceLen = context.getString(R.string.chatlist_voice_length),
        video = videoWord,
        photo = photoWord,
        viewOnce = oncePrefix,
        viewOncePhoto = "$photoWord · $oncePrefix",
        viewOnceVideo = "$videoWord · $oncePrefix",
        viewed = context.getString(R.string.chat_preview_opened),
        viewOnceExpired = "$oncePrefix · ${context.getString(R.string.chat_preview_expired)}",
        viewOnceSent = "$oncePrefix · ${context.getString(R.string.chat_preview_sent)}",
        viewOnceBody = context.getString(R.string.chat_once_unopened),
        viewOnceBodySent = context.getString(R.string.chat_once_sent),
        viewOnceBodyUnsent = context.getString(R.string.chat_once_expired),
        letter = "✉️ ${context.getString(R.string.chat_preview_letter)}",
        youLine = context.getString(R.string.chat_preview_you_line),
        senderLine = context.getString(R.string.chat_preview_sender_line),
        someone = context.getString(R.string.chat_preview_someone),
        file = context.getString(R.string.file_generic),
    )
}
