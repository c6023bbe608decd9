package com.renvotro.midnightmessenger.signal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import com.renvotro.midnightmessenger.R

/** A message tone. Its sound is the raw resource `ms_<id>`; the phone's default tone stands in when absent. */
enum class MidnightSound(val id: String, val label: String) {
    MOONRISE("moonrise", "Moonrise"),
    STARLIGHT("starlight", "Starlight"),
    TIDE("tide", "Tide"),
    COMET("comet", "Comet"),
    LANTERN("lantern", "Lantern"),
    AURORA("aurora", "Aurora"),
    SILENT("silent", "Silent");

    val labelRes: Int
        get() = when (this) {
            MOONRISE -> R.string.notif_sound_moonrise
            STARLIGHT -> R.string.notif_sound_starlight
            TIDE -> R.string.notif_sound_tide
            COMET -> R.string.notif_sound_comet
            LANTERN -> R.string.notif_sound_lantern
            AURORA -> R.string.notif_sound_aurora
            SILENT -> R.string.notif_sound_silent
        }

    companion object {
        /** Null for an unknown id; the match is exact. */
        fun of(id: String): MidnightSound? = entries.firstOrNull { it.id == id }
    }
}

/**
 * Message tones and buzzes: the stored choices (per kind of chat, per chat, the call ring), one
 * notification channel per choice, the in-app tick and the picker's preview.
 */
object MidnightSounds {
    private const val PREFS = "signal_alerts_v1"
    private const val ALERTS_ON = "alerts_on"
    private const val RING = "ring"
    private const val KIND = "sound_kind_"
    private const val CHAT = "sound_chat_"

    /** The ring's vibration: one long press and two short ones, looping. */
    val ORBIT: HapticPattern = HapticPattern.of(VibrationPatterns.RING)

    private var previewPlayer: MediaPlayer? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The app's own switch for message alerts. Default on. */
    fun alertsOn(context: Context): Boolean = prefs(context).getBoolean(ALERTS_ON, true)

    fun setAlertsOn(context: Context, on: Boolean) = prefs(context).edit().putBoolean(ALERTS_ON, on).apply()

    /** The tone and buzz for a kind of chat: the stored one, else the built-in default. */
    fun default(context: Context, kind: ChatKind): SoundChoice =
        SoundChoice.decode(prefs(context).getString(KIND + kind.key, null)) ?: builtIn(kind)

    fun setDefault(context: Context, kind: ChatKind, choice: SoundChoice) =
        prefs(context).edit().putString(KIND + kind.key, choice.encode()).apply()

    private fun builtIn(kind: ChatKind): SoundChoice = when (kind) {
        ChatKind.DIRECT -> SoundChoice(MidnightSound.MOONRISE, MidnightBuzz.SIGNATURE)
        ChatKind.GROUP -> SoundChoice(MidnightSound.LANTERN, MidnightBuzz.GENTLE)
        ChatKind.COMMUNITY -> SoundChoice(MidnightSound.TIDE, MidnightBuzz.GENTLE)
    }

    /** A chat's own choice when it has one, else its kind's. */
    fun choiceFor(context: Context, conversation: String, kind: ChatKind): SoundChoice =
        SoundChoice.decode(prefs(context).getString(CHAT + conversation, null)) ?: default(context, kind)

    /** Sets a chat's own choice; null returns the chat to its kind's. */
    fun setChoice(context: Context, conversation: String, choice: SoundChoice?) {
        val edit = prefs(context).edit()
        if (choice == null) edit.remove(CHAT + conversation) else edit.putString(CHAT + conversation, choice.encode())
        edit.apply()
    }

    /** Whether [conversation] has a choice of its own. */
    fun hasOwnChoice(context: Context, conversation: String): Boolean = prefs(context).contains(CHAT + conversation)

    /** Which ring an incoming call uses. Default the app's own. */
    internal fun ring(context: Context): MidnightRing =
        prefs(context).getString(RING, null)?.let { id -> MidnightRing.entries.firstOrNull { it.id == id } }
            ?: MidnightRing.MIDNIGHT

    internal fun setRing(context: Context, ring: MidnightRing) = prefs(context).edit().putString(RING, ring.id).apply()

    private fun soundUri(context: Context, sound: MidnightSound): Uri? {
        if (sound == MidnightSound.SILENT) return null
        val res = context.resources.getIdentifier("ms_${sound.id}", "raw", context.packageName)
        return if (res != 0) Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$res")
        else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    private fun buzz(choice: SoundChoice): VibrationPatterns.Pattern? = when (choice.buzz) {
        MidnightBuzz.SIGNATURE -> VibrationPatterns.WAX_SEAL
        MidnightBuzz.MATCH -> VibrationPatterns.MATCH[choice.sound.id] ?: VibrationPatterns.MESSAGE
        MidnightBuzz.GENTLE -> VibrationPatterns.MESSAGE
        MidnightBuzz.MENTION -> VibrationPatterns.MENTION
        MidnightBuzz.OFF -> null
    }

    /**
     * The id of the notification channel that plays [choice], created on first use. A channel's
     * sound can't change once made, so each choice has its own channel.
     */
    fun messageChannel(context: Context, choice: SoundChoice): String {
        val id = "msg_${choice.sound.id}_${choice.buzz.id}_v${VibrationPatterns.VERSION}"
        val manager = context.getSystemService(NotificationManager::class.java) ?: return id
        if (manager.getNotificationChannel(id) != null) return id
        val channel = NotificationChannel(
            id,
            context.getString(R.string.notif_channel_messages, choice.label(context)),
            NotificationManager.IMPORTANCE_HIGH,
        )
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        channel.setSound(soundUri(context, choice.sound), attrs)
        val pattern = buzz(choice)
        channel.enableVibration(pattern != null)
        if (pattern != null) channel.vibrationPattern = VibrationPatterns.waveform(pattern).first
        manager.createNotificationChannel(channel)
        return id
    }

    /** The short in-app tick for a message that arrives while its chat is on screen. */
    fun tick(context: Context) {
        if (!alertsOn(context)) return
        val audio = context.getSystemService(AudioManager::class.java)
        val mode = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching {
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40)
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 80)
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 200)
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            val vibrator = context.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() } ?: return
            val (timings, amplitudes) = VibrationPatterns.waveform(VibrationPatterns.TICK)
            runCatching { vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1)) }
        }
    }

    /** Plays [sound] once for the picker, stopping any earlier preview. */
    fun preview(context: Context, sound: MidnightSound) {
        stopPreview()
        val uri = soundUri(context, sound) ?: return
        val player = MediaPlayer()
        previewPlayer = runCatching {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                )
                setDataSource(context, uri)
                setOnCompletionListener { stopPreview() }
                prepare()
                start()
            }
        }.onFailure { player.release() }.getOrNull()
    }

    /** Stops the picker's preview, if one plays. */
    fun stopPreview() {
        previewPlayer?.let { runCatching { it.stop() }; it.release() }
        previewPlayer = null
    }
}
