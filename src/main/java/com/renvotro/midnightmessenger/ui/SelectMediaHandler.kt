/*
 * Callback that stores the chosen MMS media reference in shared state, replacing any earlier
 * choice, so observers of selectedMedia see it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.carrier.MmsMediaReference

private class SelectMediaHandler(
    private val selectedMedia: MutableState<MmsMediaReference?>
) : (MmsMediaReference) -> Unit {
    override fun invoke(media: MmsMediaReference) {
        selectedMedia.value = media
    }
}
