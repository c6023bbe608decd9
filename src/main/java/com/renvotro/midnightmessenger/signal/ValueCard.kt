package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** An icon with a title and a body, both given as string resources. */
class ValueCard(val icon: ImageVector, @param:StringRes val title: Int, @param:StringRes val body: Int)
