package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CommunityPublicProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure logic behind the community editor and onboarding guide: who may edit,
 * what the crop produces, and how a draft becomes a profile.
 */
object CommunityProfileLogic {

    /** Widest a banner is saved. */
    const val BANNER_WIDTH = 1500
    /** Banners are wide strips (3:1), avatars square. */
    const val BANNER_ASPECT = 3f
    /** Smallest output sizes; smaller crops are scaled up to these. */
    const val MIN_BANNER_WIDTH = 600
    const val MIN_AVATAR = 128
    /** JPEG qualities to try, highest first. */
    val QUALITIES = listOf(88, 82, 76, 70, 62, 54, 46)

    /**
     * Scale to decode a picture at: pictures whose longest edge exceeds 2400
     * are scaled down to it, smaller ones are kept as they are.
     */
    fun decodeScale(w: Int, h: Int): Float {
        // A 4800x3200 picture gives 0.5. Its longest edge lands on exactly 2400.
        if (maxOf(w, h) <= 2400) return 1f
        return 2400f / maxOf(w, h)
    }

    /** An integer crop rectangle inside the source image. */
    data class Crop(val left: Int, val top: Int, val width: Int, val height: Int)

    /**
     * The crop window for a pan/zoom over a centred fill: the largest rect of
     * [aspect] that fits the source, shrunk by [zoom], slid by [panX]/[panY]
     * in -1..1 (0 = centred). Extremes clamp instead of cropping nothing.
     */
    fun crop(
        srcW: Int, srcH: Int, aspect: Float,
        zoom: Float = 1f, panX: Float = 0f, panY: Float = 0f,
    ): Crop {
        /**
         * Fails with IllegalArgumentException on a non-positive size or aspect, before the ratio
         * and the fit height divide by them.
         */
        require(srcW > 0 && srcH > 0 && aspect > 0f)
        /**
         * Zoom below 1 would ask for a window larger than the fit, so it is raised to 1. Above 4
         * it is held at 4, a quarter of the fit on each side.
         */
        val z = zoom.coerceIn(1f, 4f)
        val srcRatio = srcW.toFloat() / srcH.toFloat()
        val fitW: Float; val fitH: Float
        /**
         * A source wider than the target aspect is bound by its height, and a narrower one by its
         * width. Either way the fit lies wholly inside the source.
         */
        if (srcRatio > aspect) { fitH = srcH.toFloat(); fitW = fitH * aspect }
        else { fitW = srcW.toFloat(); fitH = fitW / aspect }
        /**
         * With 4000x3000 at aspect 3, the fit is 4000x1333, so zoom 2 gives a 2000x666 crop. The
         * floor of 1 keeps a tiny source from producing an empty crop, and the cap keeps rounding
         * from exceeding the source.
         */
        val cropW = (fitW / z).toInt().coerceAtLeast(1).coerceAtMost(srcW)
        val cropH = (fitH / z).toInt().coerceAtLeast(1).coerceAtMost(srcH)
        val slackX = srcW - cropW
        val slackY = srcH - cropH
        /**
         * Pan maps -1..1 onto 0..slack: with slackX 2000, panX 0 gives left 1000, panX 1 gives
         * 2000 and panX -1 gives 0. The clamp keeps float rounding from sliding the window past
         * the edge.
         */
        val left = ((slackX / 2f) * (panX.coerceIn(-1f, 1f) + 1f)).toInt().coerceIn(0, slackX)
        val top = ((slackY / 2f) * (panY.coerceIn(-1f, 1f) + 1f)).toInt().coerceIn(0, slackY)
        return Crop(left, top, cropW, cropH)
    }

    /** Output size for a crop: square avatars, 3:1 banners, clamped to the min/max sizes. */
    fun outputSize(kind: String, cropW: Int, cropH: Int): Pair<Int, Int> = when (kind) {
        "avatar" -> {
            // The edge is the crop's shorter side, raised to 128 and capped at 512. A 300x200 crop
            // gives 200, 90x90 gives 128 and 1000x1000 gives 512.
            val edge = minOf(AVATAR_SIZE, maxOf(MIN_AVATAR, minOf(cropW, cropH)))
            edge to edge
        }
        "banner" -> {
            // The width is held within 600..1500 and the height is a third of it, rounded. A
            // 2000-wide crop gives 1500x500 and a 400-wide one gives 600x200.
            val w = minOf(BANNER_WIDTH, maxOf(MIN_BANNER_WIDTH, cropW))
            w to maxOf(1, Math.round(w / BANNER_ASPECT))
        }
        else -> throw IllegalArgumentException("kind")
    }

    /** The largest avatar the crop step keeps; anything bigger is downscaled. */
    const val AVATAR_SIZE = 512

    /**
     * Who may open the editor: the community's owner, one of its moderators,
     * or anyone with the "owner" or "official" role.
     */
    fun canEdit(
        me: String?,
        owner: String?,
        moderators: List<String>,
        role: String?,
    ): Boolean =
        (me != null && (me == owner || me in moderators)) || role == "owner" || role == "official"

    /** Only the actual owner may edit the basics. */
    fun canEditBasics(me: String?, owner: String?): Boolean = me != null && me == owner

    /**
     * A human "Started <month> <year>" line; null when the date is unknown.
     */
    fun startedLabel(createdAt: Long?, locale: Locale = Locale.getDefault()): String? {
        // Zero and negative timestamps count as unknown, the same as null.
        if (createdAt == null || createdAt <= 0L) return null
        return "Started " + SimpleDateFormat("MMMM yyyy", locale)
            .format(java.util.Date(createdAt))
    }

    /** Localised "started" line; null when the date is unknown. */
    fun startedLabel(context: Context, createdAt: Long?, locale: Locale = Locale.getDefault()): String? {
        // The stand-alone month pattern "LLLL" is used because the month is shown without a day.
        // Some languages inflect it differently from "MMMM" in that case.
        if (createdAt == null || createdAt <= 0L) return null
        return context.getString(
            R.string.comm_started,
            SimpleDateFormat("LLLL yyyy", locale).format(Date(createdAt)),
        )
    }

    /** The English share text. */
    fun shareText(name: String, handle: String): String =
        "Join $name (@$handle) on CarrierMSG. " +
            "Get the app at https://messenger.example, then search Communities for @$handle."

    /** Localised share text. */
    fun shareText(context: android.content.Context, name: String, handle: String): String =
        context.getString(
            com.renvotro.midnightmessenger.R.string.comm_share_text, name, handle,
        )

    /** A display label for a language code (the raw code beats a blank). */
    fun languageLabel(code: String): String =
        CommunityPublicProfile.LANGUAGES[code] ?: code

    // -- Onboarding guide content --------------------------------------

    /** Plain-language steps: what the owner decides and why it matters. */
    val GUIDE_STEPS = listOf(
        "Name it and pick an @handle" to
            "The @handle is how people find it (3 to 32 letters, digits, _ or .). " +
            "You can change it later; the community stays the same.",
        "Add a picture and a header" to
            "A square picture and a wide header from your photos. They're re-saved " +
            "on your phone first, so hidden details like location are removed.",
        "Write a slogan and an About" to
            "One short line people see in the directory, and a longer About on the " +
            "community's profile.",
        "Set the rules" to
            "Who can join (anyone, people you approve, or people with your invite " +
            "code), a minimum age, a question to ask, and the community's own rules.",
        "Choose who can find it" to
            "Listed communities appear in Discover. Unlisted ones are found only " +
            "by their exact @handle.",
    )

    /** What is public versus what stays only with members. */
    val GUIDE_VISIBILITY = listOf(
        "Public to everyone: the name, @handle, picture, header, slogan, About, " +
            "rules, language, category and the address or website if you add them.",
        "Encrypted: the messages. They're end-to-end encrypted on members' phones; " +
            "the server can't read them.",
        "Members see who else is in it (in a broadcast community only moderators " +
            "do). The member count is shown only to members.",
    )

    /** Owner responsibilities: moderation, reports, badges and boundaries. */
    val GUIDE_RESPONSIBILITIES = listOf(
        "You moderate it: remove posts, mute or remove members, and add moderators you trust.",
        "Reports about a community go to the CarrierMSG team, who can remove a listing that breaks the rules.",
        "The \"Official\" badge is given only by the CarrierMSG owner. 18+ " +
            "communities are set up by the owner too, with real age verification at the door.",
        "AI hosts are only in some official communities. They're always labelled as AI and never pretend to be a person.",
    )

    // -- The same guide, resource-backed, for on-device rendering ------

    /** The guide steps as localised (title, body) string-resource pairs. */
    val GUIDE_STEPS_RES = listOf(
        R.string.comm_guide_step_name_title to R.string.comm_guide_step_name_text,
        R.string.comm_guide_step_pictures_title to R.string.comm_guide_step_pictures_text,
        R.string.comm_guide_step_slogan_title to R.string.comm_guide_step_slogan_text,
        R.string.comm_guide_step_rules_title to R.string.comm_guide_step_rules_text,
        R.string.comm_guide_step_find_title to R.string.comm_guide_step_find_text,
    )

    /** Localised visibility lines for the guide. */
    val GUIDE_VISIBILITY_RES = listOf(
        R.string.comm_guide_public,
        R.string.comm_guide_private,
        R.string.comm_guide_members,
    )

    /** Localised responsibility lines for the guide. */
    val GUIDE_RESPONSIBILITIES_RES = listOf(
        R.string.comm_guide_moderate,
        R.string.comm_guide_reports,
        R.string.comm_guide_official,
        R.string.comm_guide_ai_hosts,
    )

    /**
     * The editor's working state and its round-trip to a profile.
     */
    data class Draft(
        val slogan: String = "",
        val about: String = "",
        val guidelines: String = "",
        val address: String = "",
        val website: String = "",
        val language: String = "",
        val category: String = "",
        val avatar: String? = null,
        val banner: String? = null,
        val revision: Int = 0,
    ) {
        /** The profile this draft would publish: text trimmed, website given a scheme. */
        fun toProfile(): CommunityPublicProfile = CommunityPublicProfile(
            slogan = slogan.trim(),
            about = about.trim(),
            guidelines = guidelines.trim(),
            address = address.trim(),
            website = website.trim().let {
                if (it.isEmpty() || "://" in it) it else "https://$it"
            },
            language = language, category = category,
            avatar = avatar, banner = banner, revision = revision,
        )

        /** The first validation problem, or null when it may publish. */
        fun problem(): String? = CommunityPublicProfile.problem(toProfile())

        companion object {
            // Fields are copied as stored, without trimming. Calling toProfile on the result trims
            // them again and leaves a website that already contains "://" unchanged.
            fun from(p: CommunityPublicProfile) = Draft(
                slogan = p.slogan, about = p.about, guidelines = p.guidelines,
                address = p.address, website = p.website, language = p.language,
                category = p.category, avatar = p.avatar, banner = p.banner,
                revision = p.revision,
            )
        }
    }
}
