/*
 * Enumerates three display modes: full, without names, or hidden entirely.
 */
package com.renvotro.midnightmessenger.widgets

enum class FavouriteDisplay { FULL, NO_NAMES, HIDDEN }
