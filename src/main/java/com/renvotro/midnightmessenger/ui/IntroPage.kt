/*
 * Holds one intro page's title and body as string resource IDs.
 */
package com.renvotro.midnightmessenger.ui

import androidx.annotation.StringRes

internal class IntroPage(
    @param:StringRes val title: Int,
    @param:StringRes val body: Int
)
