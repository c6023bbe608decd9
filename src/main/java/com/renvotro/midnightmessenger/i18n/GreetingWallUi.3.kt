package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Body of the greeting wall screen: a scroll hint, an offered badge, the language wheel and
// the not-yet note, faded by the opening frame's picker value.
@Composable
private fun GreetingWallBody(
    modifier: Modifier,
    opening: State<HelloOpening.Frame>,
    scheme: ColorScheme,
    greetings: List<GreetingWall.Greeting>,
    listState: LazyListState,
    selected: Int,
    resting: Boolean,
    current: GreetingWall.Greeting,
    onWheelStop: (Int) -> Unit,
) {
    // The picker value is read inside the graphicsLayer block, so each opening frame only redraws
    // this layer's alpha and does not recompose the column.
    Column(modifier.graphicsLayer { alpha = opening.value.picker.toFloat() }, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.greet_scroll_hint),
            style = AppType.bodySmall, color = scheme.onSurfaceVariant, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 4.dp))

        // Screen readers skip the badge row.
        Row(Modifier.clearAndSetSemantics {}, horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).background(Color(0xFF3F7F7A), CircleShape))
            Text(stringResource(R.string.greet_offered), style = AppType.labelMedium, color = scheme.onSurfaceVariant)
        }
        // Weight gives the wheel all the height left after the hint and badge row, so those two
        // keep their natural size.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LanguageWheel(Modifier.fillMaxSize(), greetings, listState, selected, resting, onWheelStop)
            // Box draws children in order, so the note is drawn over the wheel's bottom edge. It
            // gets true only when the current greeting is not offered.
            NotYetNote(!current.offered, resting,
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 22.dp, vertical = 4.dp))
        }
    }
}
