package com.renvotro.midnightmessenger.calling

import java.util.Locale

import org.json.JSONObject

/**
 * Bridge to the embedded YouTube IFrame player.
 *
 * Player state reports are decoded into [Report]; the session's effects are
 * turned into [seekTo]/[play]/[pause]/[setRate] scripts run against the
 * `cm.*` commands exposed by [SCRIPT].
 */
object WatchPlayer {

    /** JS bridge name on Android (`window.CarrierWatch.onState`). */
    const val ANDROID_INTERFACE = "CarrierWatch"

    /** iOS WKWebView handler name. */
    const val IOS_HANDLER = "watch"

    /** Longest report JSON accepted by [parse]. */
    const val MAX_REPORT = 1024

    /**
     * The player bootstrap. It wires the IFrame API, reports state via
     * [ANDROID_INTERFACE]/webkit [IOS_HANDLER] (plus a time beat every second),
     * and exposes the `cm.*` commands the session drives.
     */
    const val SCRIPT = """<script>(function(){var p=null;function post(o){var s=JSON.stringify(o);try{var a=window.$ANDROID_INTERFACE;if(a){if(a.postMessage)a.postMessage(s);else a.onState(s)}}catch(e){}try{if(window.webkit&&webkit.messageHandlers&&webkit.messageHandlers.$IOS_HANDLER)webkit.messageHandlers.$IOS_HANDLER.postMessage(s)}catch(e){}}function snap(e){if(!p||!p.getPlayerState)return;var d=p.getVideoData?p.getVideoData():null;post({e:e,st:p.getPlayerState(),t:p.getCurrentTime(),d:p.getDuration?p.getDuration():0,r:p.getPlaybackRate(),title:d&&d.title?String(d.title).slice(0,200):undefined})}window.onYouTubeIframeAPIReady=function(){p=new YT.Player('p',{events:{onReady:function(){snap('ready')},onStateChange:function(){snap('state')},onPlaybackRateChange:function(){snap('rate')},onError:function(ev){post({e:'error',code:ev.data|0})}}});setInterval(function(){snap('time')},1000)};window.cm={play:function(){p&&p.playVideo&&p.playVideo()},pause:function(){p&&p.pauseVideo&&p.pauseVideo()},seekTo:function(s){p&&p.seekTo&&p.seekTo(s,true)},setRate:function(r){p&&p.setPlaybackRate&&p.setPlaybackRate(r)}};})();</script><script src="https://www.youtube.com/iframe_api"></script>"""

    // YT.PlayerState values we classify.
    private const val UNSTARTED = -1
    private const val ENDED = 0
    private const val PLAYING = 1
    private const val PAUSED = 2
    private const val BUFFERING = 3
    private const val CUED = 5

    /** A decoded player report; fields not carried by the report keep their defaults. */
    data class Report(
        val event: Event,
        /** true when playing; false when paused, ended or cued; null when unstarted or buffering. */
        val playing: Boolean? = null,
        val ended: Boolean = false,
        val positionMs: Long = 0,
        val rate: Double = 1.0,
        val title: String? = null,
        val error: Int? = null,
        /** The media duration in ms from the `d` field; 0 when absent. */
        val durationMs: Long = 0,
    )

    enum class Event(val wire: String) {
        READY("ready"), STATE("state"), TIME("time"), RATE("rate"), ERROR("error");
        companion object {
            /**
             * A null or unknown wire name yields null.
             */
            fun of(wire: String?): Event? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * Decode one bridge report. Malformed JSON, unknown events, and
     * out-of-range numbers are rejected whole — a hostile frame never
     * injects a position or a title.
     */
    fun parse(json: String): Report? {
        return try {
            // The length is checked before JSONObject runs, so oversized input is never parsed.
            if (json.length > MAX_REPORT) return null
            val o = JSONObject(json)
            val event = Event.of(o.opt("e") as? String) ?: return null
            if (event == Event.ERROR) {
                val code = (o.opt("code") as? Number)?.toInt() ?: 0
                // A missing code, or one outside 0..999, is reported as 0.
                return Report(event = event, error = code.takeIf { it in 0..999 } ?: 0)
            }
            val st = (o.opt("st") as? Number) ?: return null
            val state = st.toInt()
            // toInt truncates, so a fractional state such as 1.5 would pass as PLAYING; comparing
            // it back as a double rejects it.
            if (st.toDouble() != state.toDouble()) return null
            val playing = when (state) {
                UNSTARTED, BUFFERING -> null
                PLAYING -> true
                ENDED, PAUSED, CUED -> false
                else -> return null
            }
            val t = (o.opt("t") as? Number)?.toDouble() ?: return null
            // The NaN check is needed because NaN fails every comparison; infinity is caught by
            // the upper bound of one day in seconds.
            if (t.isNaN() || t < 0 || t > 86_400) return null
            // An absent r means 1.0, but an r that is present and not a number rejects the whole
            // report.
            val rate = if (o.has("r")) (o.opt("r") as? Number)?.toDouble() ?: return null else 1.0
            // The player only reports its real rates; anything else is a lie.
            if (rate !in RATES) return null
            // The title is trimmed and capped at 200 characters, and becomes null when blank.
            val title = (o.opt("title") as? String)?.trim()?.take(200)?.ifEmpty { null }
            // Duration is optional and defaults to 0.
            val d = if (o.has("d")) (o.opt("d") as? Number)?.toDouble() ?: return null else 0.0
            if (d.isNaN() || d < 0 || d > 86_400) return null
            Report(
                event = event,
                playing = playing,
                ended = state == ENDED,
                positionMs = Math.round(t * 1000),
                rate = rate,
                title = title,
                durationMs = Math.round(d * 1000),
            )
        } catch (_: Throwable) {
            // Any failure, including input that is not a JSON object, yields null rather than a
            // partial report.
            null
        }
    }

    /** The exact rates YouTube exposes. */
    private val RATES = setOf(0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0)

    fun play(): String = "cm.play()"
    fun pause(): String = "cm.pause()"

    /** Clamped + fixed-point so a crafted number can never break out of the call. */
    fun seekTo(positionMs: Long): String {
        // Locale.ROOT keeps '.' as the separator, since a decimal comma would split the JS
        // argument. For example, 1500 gives "cm.seekTo(1.500)", and 90000000 is clamped to
        // "cm.seekTo(86400.000)".
        val secs = positionMs.coerceIn(0, 86_400_000) / 1000.0
        return "cm.seekTo(${"%.3f".format(Locale.ROOT, secs)})"
    }

    /**
     * The rate is clamped to the player's range before formatting, so 3.0 becomes
     * "cm.setRate(2.00)".
     */
    fun setRate(rate: Double): String =
        "cm.setRate(${"%.2f".format(Locale.ROOT, rate.coerceIn(0.25, 2.0))})"

    /** Translate a session effect into the one matching script, if any. */
    fun script(effect: WatchSession.Effect): String? = when (effect) {
        is WatchSession.Effect.Play -> play()
        is WatchSession.Effect.Pause -> pause()
        is WatchSession.Effect.Seek -> seekTo(effect.positionMs)
        is WatchSession.Effect.Rate -> setRate(effect.rate)
        else -> null
    }
}
