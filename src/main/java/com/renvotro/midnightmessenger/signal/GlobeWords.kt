/*
 * Supplies the globe's visible text. Plain labels are read into fields at construction. Helper
 * functions format counts, city relays, zoom hints and shield state from string resources with
 * arguments, so they follow the context's resources each time they are called.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

// Globe labels, resolved once from resources when built.
internal class GlobeWords(private val c: Context) {
    val standby = c.getString(R.string.cell_globe_standby)
    val you = c.getString(R.string.cell_globe_status_you)
    val online = c.getString(R.string.cell_core_in_online)
    val offline = c.getString(R.string.cell_globe_status_offline)
    val youTag = c.getString(R.string.cell_globe_you_tag)
    val mineTag = c.getString(R.string.cell_globe_mine_tag)
    val youKeep = c.getString(R.string.cell_globe_you_keep)
    val backToFirst = c.getString(R.string.cell_globe_back_to_first)
    val homeCell = c.getString(R.string.cell_your_home_cell)
    val passing = c.getString(R.string.cell_globe_passing)
    val notAnswering = c.getString(R.string.cell_globe_not_answering)

    val placeIllustration = c.getString(R.string.cell_globe_place_illustration)
    val placeDeclared = c.getString(R.string.cell_globe_place_declared)
    /**
     * Only "call-sg" selects Singapore. Any other key, including unknown ones, falls back to San
     * Francisco before the city fills the relay template.
     */
    fun callRelay(key: String): String = c.getString(
        R.string.globe_call_relay,
        c.getString(when (key) { "call-sg" -> R.string.globe_city_singapore; else -> R.string.globe_city_san_francisco }),
    )

    fun cluster(size: Int) = clusterLabel(size, false, c)
    /**
     * Prefixes the formatted host count with a star symbol and a space.
     */
    fun ai(hosts: Int) = "✦ " + c.getString(R.string.cell_core_in_ai, hosts)
    fun more(n: Int) = c.getString(R.string.cell_globe_more, n)

    /**
     * For size 5, on 3 and off 2, the offline template gets all three numbers. When off is 0, the
     * plain template shows just size and on.
     */
    fun bubbleCount(size: Int, on: Int, off: Int) = if (off > 0)
        c.getString(R.string.cell_globe_bubble_count_offline, size, on, off)
    else
        c.getString(R.string.cell_globe_bubble_count, size, on)
    /**
     * hasHome takes priority over hasMine. When both are false, the generic zoom text is used.
     */
    fun bubbleZoom(hasHome: Boolean, hasMine: Boolean = false) = c.getString(
        when { hasHome -> R.string.cell_globe_bubble_home_zoom; hasMine -> R.string.cell_globe_bubble_mine_zoom; else -> R.string.cell_globe_bubble_zoom },
    )
    /**
     * The state's words are resolved first, then inserted into the shield name template.
     */
    fun shieldState(state: ShieldState) = c.getString(R.string.cell_shield_name_words, shieldWords(state, c))
    fun aiReported(hosts: Int) = c.getString(R.string.cell_globe_ai_reported, hosts)
}
