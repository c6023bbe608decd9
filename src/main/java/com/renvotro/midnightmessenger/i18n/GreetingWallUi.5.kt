package com.renvotro.midnightmessenger.i18n

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// The "not yet" note, which fades in and out with a card holding two lines of text,
// and a helper that finds the list item closest to the centre of a lazy list.
@Composable
private fun NotYetNote(visible: Boolean, still: Boolean, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    // When still is set, both fades take 0 ms, so the note appears and vanishes at once. Otherwise
    // fading in takes 260 ms and fading out 200 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(if (still) 0 else 260)),
        exit = fadeOut(animationSpec = tween(if (still) 0 else 200)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceVariant, RoundedCornerShape(14.dp))
                .semantics(mergeDescendants = true) {
                    // Both lines merge into one node, so when the note appears the polite live
                    // region reads them together after current speech ends.
                    liveRegion = LiveRegionMode.Polite
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.greet_not_yet),
                color = colors.onSurfaceVariant,
                fontSize = AppType.bodyMedium,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Text(
                text = stringResource(R.string.greet_not_yet_english),
                color = colors.onSurfaceVariant,
                fontSize = AppType.bodySmall,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Index of the visible item whose centre is nearest to the viewport's centre, or null when no
 * item is visible. Ties resolve to the earlier item.
 */
private fun centredIndex(state: LazyListState): Int? {
    val info = state.layoutInfo
    // Integer division truncates, so a viewport from -40 to 960 gives a centre of 460. An item at
    // offset 360 with size 200 is centred at 460 and sits at distance 0.
    val centre = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return info.visibleItemsInfo
        .minByOrNull { kotlin.math.abs((it.offset + it.size / 2) - centre) }
        ?.index
}
