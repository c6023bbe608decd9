package com.renvotro.midnightmessenger.calling

/**
 * Embeddable-media detection for YouTube and Instagram links, plus the embed
 * URL and player page for a detected link.
 *
 * This object is a pure model with no Android dependencies.
 */
object WatchLink {

    enum class Site(val label: String) { YOUTUBE("YouTube"), INSTAGRAM("Instagram") }

    /** What we know about a watchable link. [id] is the platform media id. */
    data class Media(
        val site: Site,
        val id: String,
        val tall: Boolean,
        val startSeconds: Int = 0,
        val instagramKind: String = "",
    )

    /** Embed origin used as the player identity. */
    const val ORIGIN = "https://app.example/"
    const val PLAYER_ORIGIN = "https://app.example"

    private val YOUTUBE_ID = Regex("")
    private val INSTAGRAM_CODE = Regex("")

    private val YOUTUBE_HOSTS = setOf(
        "youtube.com", "", "m.youtube.com", "youtube-nocookie.com", "www.youtube-nocookie.com",
    )
    private val INSTAGRAM_HOSTS = setOf("instagram.com", "www.instagram.com", "m.instagram.com")

    /** Parses a single url-shaped token. Null unless it's a supported embeddable link. */
    fun parse(link: String): Media? {
        val uri = runCatching { java.net.URI(link.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return null
        if (uri.rawUserInfo != null || uri.port != -1 && uri.port != 443 && uri.port != 80) return null
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return null
        val path = (uri.path ?: "").split('/').filter { it.isNotEmpty() }
        val query = query(uri.rawQuery)

        return when (host) {
            "" -> youtube(path.firstOrNull(), false, query)
            in YOUTUBE_HOSTS -> when (path.firstOrNull()) {
                "watch" -> youtube(query[""], false, query)
                "shorts" -> youtube(path.getOrNull(1), true, query)
                "embed", "live", "v" -> youtube(path.getOrNull(1), false, query)
                else -> null
            }
            in INSTAGRAM_HOSTS -> {
                val kind = when (path.firstOrNull()) {
                    "reel", "reels" -> "reel"
                    "" -> ""
                    "" -> ""
                    else -> null
                }
                kind?.let { k ->
                    path.getOrNull(1)
                        ?.takeIf { INSTAGRAM_CODE.matches(it) }
                        ?.let { Media(Site.INSTAGRAM, it, tall = k == "reel", instagramKind = k) }
                }
            }
            else -> null
        }
    }

    private fun youtube(id: String?, tall: Boolean, query: Map<String, String>): Media? =
        id?.takeIf { YOUTUBE_ID.matches(it) }
            ?.let { Media(Site.YOUTUBE, it, tall, seconds(query[""] ?: query["start"])) }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split('&').mapNotNull {
            val i = it.indexOf('=')
            if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()

    /** Start offset in seconds, clamped to one day; 0 when absent or unparseable. */
    fun seconds(t: String?): Int {
        if (t.isNullOrEmpty()) return 0
        t.toIntOrNull()?.let { return it.coerceIn(0, 86400) }
        val m = Regex("").matchEntire(t) ?: return 0
        if (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) return 0
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val mn = m.groupValues[2].toIntOrNull() ?: 0
        val s = m.groupValues[3].toIntOrNull() ?: 0
        return (h * 3600 + mn * 60 + s).coerceIn(0, 86400)
    }

    /** The embed URL loaded into the player page. */
    fun embedUrl(m: Media): String = when (m.site) {
        Site.YOUTUBE -> buildString {
            append("https://www.youtube-nocookie.com/embed/").append(m.id)
            append("?autoplay=1&playsinline=1&rel=0")
            if (m.startSeconds > 0) append("&start=").append(m.startSeconds)
            // Enables the JS API, bound to the player origin.
            append("&enablejsapi=1&origin=").append(java.net.URLEncoder.encode(PLAYER_ORIGIN, "UTF-8"))
        }
        Site.INSTAGRAM -> "https://www.instagram.com/${m.instagramKind}/${m.id}/embed/"
    }

    /**
     * The player page: a bare stage with the iframe. For YouTube it loads the
     * IFrame API, reports player state and exposes a small command surface
     * as window.cm.
     */
    fun page(m: Media): String = buildString {
        append("<!doctype html><html><head>")
        append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        // Referrer policy for requests made by the page.
        append("<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">")
        append("<style>html,body{margin:0;height:100%;background:#000}")
        append("iframe{border:0;width:100%;height:100%}</style></head><body>")
        append("<iframe id=\"p\" src=\"${embedUrl(m)}\" allow=\"autoplay; encrypted-media; fullscreen\" allowfullscreen></iframe>")
        if (m.site == Site.YOUTUBE) {
            // State is posted to window.CarrierWatch or the webkit "watch" handler, whichever exists.
            append("<script>")
            append("(function(){var p=null;")
            append("function post(o){var s=JSON.stringify(o);")
            append("try{var a=window.CarrierWatch;if(a){if(a.postMessage)a.postMessage(s);else a.onState(s)}}catch(e){}")
            append("try{if(window.webkit&&webkit.messageHandlers&&webkit.messageHandlers.watch)webkit.messageHandlers.watch.postMessage(s)}catch(e){}}")
            append("function snap(e){if(!p||!p.getPlayerState)return;var d=p.getVideoData?p.getVideoData():null;")
            append("post({e:e,st:p.getPlayerState(),t:p.getCurrentTime(),d:p.getDuration?p.getDuration():0,r:p.getPlaybackRate(),title:d&&d.title?String(d.title).slice(0,200):undefined})}")
            append("window.onYouTubeIframeAPIReady=function(){p=new YT.Player('p',{events:{")
            append("onReady:function(){snap('ready')},")
            append("onStateChange:function(){snap('state')},")
            append("onPlaybackRateChange:function(){snap('rate')},")
            append("onError:function(ev){post({e:'error',code:ev.data|0})}")
            append("}});")
            // Reports the player state every second.
            append("setInterval(function(){snap('time')},1000)};")
            // Commands the host app can invoke.
            append("window.cm={play:function(){p&&p.playVideo&&p.playVideo()},")
            append("pause:function(){p&&p.pauseVideo&&p.pauseVideo()},")
            append("seekTo:function(s){p&&p.seekTo&&p.seekTo(s,true)},")
            append("setRate:function(r){p&&p.setPlaybackRate&&p.setPlaybackRate(r)}};")
            append("})();</script>")
            append("<script src=\"https://www.youtube.com/iframe_api\"></script>")
        }
        append("</body></html>")
    }

    /** True only when a call is live and there is media to play. */
    fun playsInCall(callLive: Boolean, media: Media?): Boolean = callLive && media != null
}
