/*
 * One hit target: tap point, optional cell or cluster id, rectangle, page flag.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class GlobeHit(val at: Offset, val cell: String?, val cluster: String?, val rect: Rect? = null, val page: Boolean = false)
