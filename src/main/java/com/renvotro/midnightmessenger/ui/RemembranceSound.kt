package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.renvotro.midnightmessenger.R

/**
 * The remembrance overlay's chime: ms_remembrance routed through USAGE_MEDIA.
 * [play] starts it, [stop] ends and releases it.
 */
object RemembranceSound {
    private var player: MediaPlayer? = null

    /** Start the chime. [onDone] fires when playback ends or errors. Returns false if
     * the player could not be started. */
    fun play(context: Context, onDone: () -> Unit): Boolean {
        // Ends any chime this object still holds, so a new one never overlaps it.
        stop()
        // Any failure while configuring, preparing or starting yields null, and play returns
        // false.
        var created: MediaPlayer? = null
        val p = runCatching {
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(
                    context.applicationContext,
                    Uri.parse("android.resource://${context.packageName}/${R.raw.ms_remembrance}"),
                )
                // The identity check stops a late callback from an older player from clearing the
                // reference to a newer one.
                setOnCompletionListener { mp -> mp.release(); if (player === mp) player = null; onDone() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onDone runs once.
                setOnErrorListener { mp, _, _ -> mp.release(); if (player === mp) player = null; onDone(); true }
                prepare()
                start()
            }
        }.onFailure { created?.release() }.getOrNull()
        player = p
        return p != null
    }

    fun stop() {
        // Exceptions from stop or release are swallowed; the reference is cleared either way.
        player?.runCatching { stop(); release() }
        player = null
    }
}
