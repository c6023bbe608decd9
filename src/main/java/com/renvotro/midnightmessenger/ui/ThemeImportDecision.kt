/*
 * Gives the outcome of checking an imported theme: either allowed or the field that failed.
 */
package com.renvotro.midnightmessenger.ui

enum class ThemeImportDecision { ALLOW, INVALID_NAME, INVALID_COLOR, INVALID_ASSET_HASH }
