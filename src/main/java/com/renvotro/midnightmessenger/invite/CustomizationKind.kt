/*
 * Categories that a catalog item can belong to.
 */
package com.renvotro.midnightmessenger.invite

enum class CustomizationKind { THEME, WALLPAPER, SHIELD_STYLE }
