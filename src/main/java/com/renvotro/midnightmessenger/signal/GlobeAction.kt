package com.renvotro.midnightmessenger.signal

/** Actions on the globe. */
enum class GlobeAction { SELECT_CELL, TOGGLE_HOTSPOT, PAGE, FOLD, FLY_CELL, FLY_HOTSPOT, RESET_ZOOM, BUBBLE, OPEN, NONE }
