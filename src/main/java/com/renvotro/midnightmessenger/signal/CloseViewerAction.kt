/*
 * Packages closeViewer and its arguments as a no-argument callback.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing runs until the lambda is invoked, and every invocation reuses the same captured
 * arguments.
 */
fun closeViewerAction(
  scope: CoroutineScope,
  closing: MutableState<Boolean>,
  reduced: Boolean,
  enter: Animatable<Float, AnimationVector1D>,
  onClose: () -> Unit,
): () -> Unit = { closeViewer(scope, closing, reduced, enter, onClose) }
