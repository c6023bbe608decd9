/*
 * Holds one clickable tile's icon, title and value, with a nullable good flag.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.ui.graphics.vector.ImageVector

private class Tile(val icon: ImageVector, val title: String, val value: String, val good: Boolean?, val onClick: () -> Unit)
