package com.renvotro.midnightmessenger.signalpilot

/** How to render a message's entrance payoff this time, or not at all yet. */
enum class EffectPlay { ANIMATE, STATIC_BADGE, DEFER, NONE }
