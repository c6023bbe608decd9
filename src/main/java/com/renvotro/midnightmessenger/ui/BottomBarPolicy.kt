package com.renvotro.midnightmessenger.ui

/** Single policy gate for bottom-navigation visibility. */
object BottomBarPolicy {
    /** Show the bar only on screens that have one while the IME is closed. */
    fun show(screenHasBar: Boolean, imeVisible: Boolean): Boolean = screenHasBar && !imeVisible
}
