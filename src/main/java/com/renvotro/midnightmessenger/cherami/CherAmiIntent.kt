/*
 * Lists the kinds of turn the assistant can recognize, each paired with a string form kept in
 * wire. The social getter marks exactly five entries (greeting, thanks, bye, how-are-you and
 * acknowledgement) as small talk, so callers can test for them with one check.
 */
package com.renvotro.midnightmessenger.cherami

/**
 * The parsed kind of a turn; [wire] is the intent's string form.
 */
enum class CherAmiIntent(val wire: String) {
    EMPTY("empty"),
    CRISIS("crisis"),
    REMEMBER("remember"),
    FORGET_ALL("forget_all"),
    FORGET("forget"),
    MEMORY("memory"),
    WEATHER("weather"),
    FX(""),
    PRICE("price"),
    MARKET("market"),
    HELP("help"),
    WIKI("wiki"),
    GREETING("greeting"),
    CHAT("chat"),
    DEFINE("define"),
    NEWS("news"),
    SUN(""),
    THANKS("thanks"),
    BYE(""),
    HOW_ARE_YOU("howareyou"),
    ACK(""),
    SEARCH("search"),
    JOKE("joke"),
    AVOID("avoid"),
    LIKE("like"),
    HUMOUR("humour"),
    LENGTH("length"),
    BOUNDARY("boundary"),
    CRUDE("crude"),
    PLAYALONG("playalong");

    /** True for the small-talk intents. */
    val social: Boolean
        get() = this == GREETING || this == THANKS || this == BYE
            || this == HOW_ARE_YOU || this == ACK
}
