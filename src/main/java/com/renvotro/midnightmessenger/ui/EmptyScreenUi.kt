/*
 * Lays out an empty state as one centered column. The short overload forwards to the full one with
 * no art and no button. The full one reads the theme colors and the font scale, and asks
 * EmptyScreenArt for an edge length. It then stacks image, heading, supporting text, button and
 * extra content in that fixed order, each optional piece bringing its own spacer above it.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A centered empty/first-run state: optional soft illustration, a heading, optional supporting
 * copy, and an optional call to action. Art is suppressed at the largest font scales so the
 * words stay the focus; every string is supplied by the caller.
 */
@Composable
fun EmptyScreen(
    title: String,
    line: String? = null,
    modifier: Modifier = Modifier,
) = EmptyScreen(
    art = null,
    title = title,
    line = line,
    action = null,
    onAction = {},
    modifier = modifier,
)

/**
 * Full form: art is a drawable resource id, and the button and its onAction handler take effect
 * only when action is non-null.
 */
@Composable
fun EmptyScreen(
    art: Int?,
    title: String,
    line: String?,
    action: String?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    extra: @Composable (() -> Unit)? = null,
) {
    val cherAmi = CherAmi.colors
    // For example, a fontScale of 1.3 gives 112.dp, while 1.6 gives null and the image is skipped
    // even when art is set.
    val artSize = EmptyScreenArt.size(LocalDensity.current.fontScale)
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both checks are needed: a null art means nothing to draw, and a null artSize means the
        // text is too large for art.
        if (art != null && artSize != null) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it.
            Image(
                painterResource(art), contentDescription = null,
                modifier = Modifier.size(artSize),
                contentScale = ContentScale.Fit,
            )
            // The spacer sits inside the branch, so the title has no top gap when art is absent.
            Spacer(Modifier.height(16.dp))
        }
        Text(
            title, color = cherAmi.text, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
        if (line != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                line, color = cherAmi.muted, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        if (action != null) {
            Spacer(Modifier.height(24.dp))
            // The button spans the padded column, and its minimum height lets it grow with large
            // text.
            Button(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = cherAmi.primary, contentColor = cherAmi.onPrimary,
                ),
            ) {
                Text(
                    action, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Extra content comes last with no spacer, so the caller supplies its own spacing.
        extra?.invoke()
    }
}
