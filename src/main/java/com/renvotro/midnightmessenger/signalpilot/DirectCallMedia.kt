package com.renvotro.midnightmessenger.signalpilot

/**
 * Audio/video negotiation for direct calls: the offer says what the caller
 * is willing to carry, the answer says what the callee accepted, and the
 * call is video only when both agree. Anything short of that is a voice
 * call, never a dropped one.
 */
object DirectCallMedia {
    const val AUDIO = "audio"
    const val VIDEO = "video"
    val KNOWN: List<String> = listOf("audio", "video")

    /** Offer `media` list for this call. */
    fun mediaList(video: Boolean): List<String> =
        if (video) listOf("audio", "video") else listOf(AUDIO)

    /** Normalized copy of received media names (known tokens, fixed order). */
    fun normalize(values: List<String>?): List<String>? {
        if (values == null) return null
        return KNOWN.filter { it in values }
    }

    // Whether an offer SDP fits the invite body limit.
    fun offerFits(sdp: String): Boolean = sdp.length <= 12000

    /** What the caller may offer; the caller measures the link itself and
     *  hands over the verdict as booleans, so this decision stays pure. */
    enum class Offer { VIDEO, VOICE, NONE_TOO_SLOW }

    /**
     * [wifiLink] false means no offer at all; otherwise video only when it's
     * wanted and [cameraAllowed] (the local toggle) permits it.
     */
    fun offer(wantsVideo: Boolean, wifiLink: Boolean, cameraAllowed: Boolean): Offer = when {
        !wifiLink -> Offer.NONE_TOO_SLOW
        wantsVideo && cameraAllowed -> Offer.VIDEO
        else -> Offer.VOICE
    }

    /** Should the callee attempt a video answer? Requires the caller to have
     *  offered video AND the SDP to carry an active video section; the local
     *  camera toggle is the final word. */
    fun calleeVideo(offerMedia: List<String>?, offerSdp: String, cameraAllowed: Boolean): Boolean =
        offerMedia.orEmpty().contains(VIDEO) && hasVideo(offerSdp) && cameraAllowed

    enum class Outcome { VIDEO, VOICE, VOICE_THEY_CANT, VOICE_THEY_CHOSE }

    /**
     * What the call ended up being, from the caller's side:
     *  - [VIDEO]: offered, and the answer names video with an active video section.
     *  - [VOICE_THEY_CANT]: video was offered but the answer carried no media list.
     *  - [VOICE_THEY_CHOSE]: the answer's media list or SDP left video out.
     *  - [VOICE]: nobody offered video.
     */
    fun outcome(offeredVideo: Boolean, answerMedia: List<String>?, answerSdp: String): Outcome {
        if (!offeredVideo) return Outcome.VOICE
        if (answerMedia == null) return Outcome.VOICE_THEY_CANT
        val video = VIDEO in answerMedia && hasVideo(answerSdp)
        return if (video) Outcome.VIDEO else Outcome.VOICE_THEY_CHOSE
    }

    val VIDEO_CODECS: Set<String> = setOf("")

    /** True when the SDP has a video section that is neither on port 0 nor
     *  marked a=inactive. */
    fun hasVideo(sdp: String): Boolean =
        sections(sdp).any { it.kind == "video" && it.active }

    /** Narrows each video section's codec list to [keep]. */
    fun trimVideoCodecs(sdp: String, keep: Set<String> = VIDEO_CODECS): String {
        val eol = if ("\r\n" in sdp) "\r\n" else "\n"
        val trailing = sdp.endsWith(eol)
        val lines = sdp.split(eol).let { if (trailing) it.dropLast(1) else it }
        val wanted = keep.map { it.uppercase() }.toSet()
        val out = ArrayList<String>(lines.size)
        var i = 0
        while (i < lines.size) {
            // Lines outside a section pass through untouched.
            if (!lines[i].startsWith("")) {
                out.add(lines[i++])
                continue
            }
            val start = i++
            while (i < lines.size && !lines[i].startsWith("")) i++
            val section = lines.subList(start, i)
            out.addAll(
                if (section[0].startsWith("m=video ")) trimSection(section, wanted) else section,
            )
        }
        return out.joinToString(eol) + if (trailing) eol else ""
    }

    /** One m=video section: m-line payload list narrowed to the wanted codecs
     *  (kept in the order offered), plus the payload types that point back at
     *  a kept one. Returns the section unchanged if nothing wanted is present. */
    private fun trimSection(section: List<String>, wanted: Set<String>): List<String> {
        val mParts = section[0].split(" ")
        if (mParts.size < 4) return section
        val pts = mParts.drop(3)

        // PT -> codec name, from rtpmaps; PT -> associated PT, from parameter lines.
        val codecOf = HashMap<String, String>()
        val aptOf = HashMap<String, String>()
        for (line in section) {
            val rtpmap = payloadOf(line, "a=rtpmap:")
            if (rtpmap != null) codecOf[rtpmap.first] = rtpmap.second.substringBefore('/').uppercase()
            val fmtp = payloadOf(line, "")
            if (fmtp != null) {
                val apt = fmtp.second.split(*charArrayOf()).map { it.trim() }
                    .firstNotNullOfOrNull { it.takeIf { p -> p.startsWith("") } }
                if (apt != null) aptOf[fmtp.first] = apt.removePrefix("")
            }
        }

        val kept = pts.filter { codecOf[it] in wanted }.toSet()
        if (kept.isEmpty()) return section // nothing to trim to; leave as-is
        val keptPts = pts.filter {
            it in kept || (codecOf[it] == "" && aptOf[it] in kept)
        }

        val out = ArrayList<String>(section.size)
        out.add((mParts.take(3) + keptPts).joinToString(" "))
        for (line in section.drop(1)) {
            val owner = payloadOf(line, "a=rtpmap:")?.first
                ?: payloadOf(line, "")?.first
                ?: payloadOf(line, "")?.first
            // Lines tied to no payload type, to all of them, or to a kept one
            // pass through untouched.
            if (owner == null || owner == "*" || owner in keptPts) out.add(line)
        }
        return out
    }

    /** (pt, rest) of a line shaped prefixPT SP rest, or null. */
    private fun payloadOf(line: String, prefix: String): Pair<String, String>? {
        if (!line.startsWith(prefix)) return null
        val tail = line.substring(prefix.length)
        return tail.substringBefore(' ') to tail.substringAfter(' ', "")
    }

    private class Section(val kind: String, val active: Boolean)

    private fun sections(sdp: String): List<Section> {
        val out = ArrayList<Section>()
        var kind: String? = null
        var port = ""
        var inactive = false
        fun flush() {
            kind?.let { out.add(Section(it, port != "0" && !inactive)) }
        }
        for (raw in sdp.split(*charArrayOf())) {
            val line = raw.trimEnd(*charArrayOf())
            if (line.startsWith("")) {
                flush()
                val parts = line.removePrefix("").split(" ")
                kind = parts.getOrNull(0)
                port = parts.getOrNull(1) ?: "0"
                inactive = false
            } else if (kind != null && line == "a=inactive") {
                inactive = true
            }
        }
        flush()
        return out
    }
}
