/*
 * Hands every posting input, error state and close callback included, straight to
 * UpdateComposer$post.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Arguments go by position, so this list's order must match the delegate's.
 */
private fun post(
    canShare: Boolean,
    share: ShareSettings,
    context: Context,
    scope: CoroutineScope,
    draft: UpdateDraft,
    textMode: Boolean,
    synthetic: Boolean,
    onClose: () -> Unit,
    errorState: MutableState<String?>,
) = `UpdateComposer$post`(canShare, share, context, scope, draft, textMode, synthetic, onClose, errorState)
