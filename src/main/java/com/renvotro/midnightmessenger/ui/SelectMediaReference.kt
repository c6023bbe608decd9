/*
 * A no-argument callback that writes its fixed reference into shared Compose state on every call,
 * replacing any earlier selection.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.carrier.MmsMediaReference

private class SelectMediaReference(
    private val ref: MmsMediaReference,
    private val selected: MutableState<MmsMediaReference?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = ref
    }
}
