package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/** A section of the picker. CHERAMI through PARTY are the bundled sticker packs, named by
 *  [pack]; the other sections have none. */
internal enum class StickerTab(val labelRes: Int, val pack: String? = null) {
    /**
     * Entries keep declaration order in values(), EMOJI first and GIF last; tabs given no pack
     * argument get null.
     */
    EMOJI(R.string.compose_tab_emoji),
    CHERAMI(R.string.stk_pack_cherami, "cherami"),
    MAIL(R.string.stk_pack_mail, "mail"),
    LOFTS(R.string.stk_pack_lofts, "lofts"),
    PARTY(R.string.stk_pack_party, "party"),
    ANIMATED(R.string.compose_tab_animated),
    SHIELDS(R.string.compose_tab_shields),
    REMEMBRANCE(R.string.compose_tab_remembrance),
    GIF(R.string.compose_tab_gif),
}
