/*
 * Maps carrier sticker pack ids and sticker ids to string resource ids for their display names.
 * Values are resource ids, not text, so a caller resolves them through a Context or Compose string
 * lookup, which picks the current locale.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/**
 * String resources naming the carrier sticker packs and stickers, keyed by id.
 */
object CarrierStickerNames {
    /**
     * Four pack keys, none with the "cm-" prefix that every sticker key below carries. A lookup
     * with an id not listed here gives null from get, so callers need a fallback. mapOf keeps this
     * insertion order when iterated.
     */
    val PACKS: Map<String, Int> = mapOf(
        "cherami" to R.string.stk_pack_cherami,
        "mail" to R.string.stk_pack_mail,
        "lofts" to R.string.stk_pack_lofts,
        "party" to R.string.stk_pack_party,
    )

    /**
     * 44 sticker ids, each prefixed "cm-" and each distinct, since a repeated key in mapOf would
     * silently keep only its last value. "cm-party" is a sticker and "party" in PACKS is a pack,
     * so the two maps must be searched separately. Which pack each sticker belongs to is not
     * recorded here.
     */
    val NAMES: Map<String, Int> = mapOf(
        "cm-hello" to R.string.stk_hello,
        "cm-wing-up" to R.string.stk_wing_up,
        "cm-lol" to R.string.stk_lol,
        "cm-love" to R.string.stk_love,
        "cm-sad" to R.string.stk_sad,
        "cm-sleepy" to R.string.stk_sleepy,
        "cm-party" to R.string.stk_party,
        "cm-coffee" to R.string.stk_coffee,
        "cm-thinking" to R.string.stk_thinking,
        "cm-on-my-way" to R.string.stk_on_my_way,
        "cm-thank-you" to R.string.stk_thank_you,
        "cm-wow" to R.string.stk_wow,
        "cm-cool" to R.string.stk_cool,
        "cm-hug" to R.string.stk_hug,
        "cm-shrug" to R.string.stk_shrug,
        "cm-got-it" to R.string.stk_got_it,
        "cm-oops" to R.string.stk_oops,
        "cm-hooray" to R.string.stk_hooray,
        "cm-capsule" to R.string.stk_capsule,
        "cm-flying-letter" to R.string.stk_flying_letter,
        "cm-wax-seal" to R.string.stk_wax_seal,
        "cm-sealed-love" to R.string.stk_sealed_love,
        "cm-delivered" to R.string.stk_delivered,
        "cm-stamp" to R.string.stk_stamp,
        "cm-writing" to R.string.stk_writing,
        "cm-lots-of-mail" to R.string.stk_lots_of_mail,
        "cm-open-letter" to R.string.stk_open_letter,
        "cm-private" to R.string.stk_private,
        "cm-home-loft" to R.string.stk_home_loft,
        "cm-flock" to R.string.stk_flock,
        "cm-lovebirds" to R.string.stk_lovebirds,
        "cm-nest" to R.string.stk_nest,
        "cm-hatched" to R.string.stk_hatched,
        "cm-feather" to R.string.stk_feather,
        "cm-around-the-world" to R.string.stk_around_the_world,
        "cm-good-morning" to R.string.stk_good_morning,
        "cm-confetti" to R.string.stk_confetti,
        "cm-medal" to R.string.stk_medal,
        "cm-trophy" to R.string.stk_trophy,
        "cm-balloons" to R.string.stk_balloons,
        "cm-cake" to R.string.stk_cake,
        "cm-fireworks" to R.string.stk_fireworks,
        "cm-laurel" to R.string.stk_laurel,
        "cm-big-heart" to R.string.stk_big_heart,
    )
}
