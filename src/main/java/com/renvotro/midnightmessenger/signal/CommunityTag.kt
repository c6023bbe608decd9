/*
 * Draws a short label as a one-line pill in the theme's secondary-container colours, with the
 * caller's modifier applied to the outer surface.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType

/** A small rounded tag beside a title, such as "Recommended". */
@Composable
fun CommunityTag(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, so placement and sizing act on the whole pill;
    // the padding below sits inside it.
    Surface(modifier = modifier, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        // maxLines = 1 keeps the tag one line tall; longer text is cut rather than wrapped.
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontSize = AppType.labelMedium,
            maxLines = 1,
        )
    }
}
