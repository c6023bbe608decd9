/*
 * Turns pointer input on the story viewer into navigation: invoke installs one tap detector, each
 * press sets the shared held flag through a PressHoldHandler, and taps go to previousStory or
 * nextStory, which share the index, progress and ringIndex state passed in here.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import kotlinx.coroutines.CoroutineScope

/**
 * Tap handling for the story viewer: a tap while the reply field is focused only
 * clears focus, a tap on the left third goes back, any other tap goes forward.
 * Presses are passed to [PressHoldHandler].
 */
internal class TapHandler(
  private val held: MutableState<Boolean>,
  private val focusManager: FocusManager,
  private val replyFocused: MutableState<Boolean>,
  private val note: MutableState<String?>,
  private val index: MutableIntState,
  private val progress: MutableFloatState,
  private val ringIndex: MutableIntState,
  private val items: List<StoryItem>,
  private val rings: List<Stories.Ring>,
  private val coroutineScope: CoroutineScope,
  private val closing: MutableState<Boolean>,
  private val reduced: Boolean,
  private val enter: Animatable<Float, AnimationVector1D>,
  private val onClose: () -> Unit,
) {
  /**
   * Created once, so every press writes the same held flag, which stays true from press until
   * release or cancel.
   */
  private val longPress = PressHoldHandler(held)

  suspend operator fun invoke(scope: PointerInputScope) {
    // Suspends for as long as the surrounding pointer input block runs.
    scope.detectTapGestures(
      onPress = { offset -> longPress(this, offset) },
      onTap = { offset ->
        if (replyFocused.value) {
          // This branch is checked first, so a tap that only dismisses the reply field never also
          // changes story.
          focusManager.clearFocus()
        } else if (offset.x < scope.size.width / 3f) {
          // The split is read from the scope size on each tap: at 900 px wide it sits at 300, so x
          // = 299 goes back and x = 300 goes forward.
          previousStory(note, index, progress, ringIndex)
        } else {
          // Going forward also gets both lists, the closing flag, the enter animation and onClose.
          nextStory(
            items, rings, note, index, progress, ringIndex,
            coroutineScope, closing, reduced, enter, onClose,
          )
        }
      },
    )
  }
}
