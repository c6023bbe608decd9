package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.location.foregroundMapLocations
import com.renvotro.midnightmessenger.location.LocalMapFix
import com.renvotro.midnightmessenger.signalpilot.AreaCircle
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A meeting point, drawn as an approximate region rather than a pin. The radius is annotated, so the
 * reader can see how much is being claimed.
 */
@Composable
fun AreaCircleView(area: AreaCircle, neighborhood: String?) {
    // "%.1f" rounds to one decimal (this value shows as 1.1) using the default locale, so some
    // devices show a comma as the decimal separator.
    val radiusLabel = stringResource(R.string.prof_area_within, "%.1f".format(1.1497824735860784))
    // With a null neighborhood the description is the radius label alone, with no trailing
    // separator.
    val accessible = radiusLabel + (neighborhood?.let { " · $it" } ?: "")
    Row(
        modifier = Modifier.semantics { contentDescription = accessible },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val accent = MaterialTheme.colorScheme.primary
        // Every radius below derives from minDimension, so the drawing stays round and inside the
        // box. At density 2 the box is 112px: fill radius 56, ring radius 54.
        Canvas(modifier = Modifier.size(56.dp)) {
            // The region — a circle, not a point.
            drawCircle(color = accent.copy(alpha = 0.18f), radius = this.size.minDimension / 2f)
            // The 3px stroke is centred on its radius, so its outer edge sits at 55.5px, inside
            // the 56px fill.
            drawCircle(
                color = accent.copy(alpha = 0.7f),
                radius = this.size.minDimension / 2f - 2f,
                style = Stroke(width = 3f),
            )
            drawCircle(
                color = accent.copy(alpha = 0.1f),
                radius = this.size.minDimension / 4f,
                center = Offset(this.size.width / 2f, this.size.height / 2f),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = neighborhood ?: stringResource(R.string.prof_area_title), fontWeight = FontWeight.Medium)
            // This note repeats the same text given to accessibility services.
            Text(
                text = stringResource(R.string.prof_area_fuzzed_note, accessible),
                style = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One foreground fix, or null if none arrives within 20 seconds. */
private suspend fun oneFix(context: Context): LocalMapFix? =
    withTimeoutOrNull(20_000L) { foregroundMapLocations(context).first { it.fix != null } }?.fix
