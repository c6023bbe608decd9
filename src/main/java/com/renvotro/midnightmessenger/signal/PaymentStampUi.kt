/*
 * Draws payment messages as stamped paper cards that keep the paper palette whatever theme the app
 * is using. PaymentStamp copies the current Material color scheme with paper colors and also
 * provides the paper CherAmi colors and content color. Anything inside the stamp that reads those
 * values therefore gets paper colors. PaymentNote fills the stamp with the status, amount and
 * address from a PaymentRequestRef, and adds PaymentWaxSeal when the request is paid.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.renvotro.midnightmessenger.signalpilot.PaymentRequestRef
import com.renvotro.midnightmessenger.ui.AppType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmiColors
import com.renvotro.midnightmessenger.ui.LocalCherAmiColors

@Composable
fun PaymentStamp(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One shape value is passed to both the shadow and the background, so the two follow the same
    // outline.
    val shape = StampShape()
    val paper = CherAmiColors.Paper
    // Only the listed roles are replaced, and every other role and the typography carry over from
    // the enclosing theme. Surface uses the fixed stamp color rather than a value from the paper
    // palette.
    val scheme = MaterialTheme.colorScheme.copy(
        primary = paper.primary,
        onPrimary = paper.onPrimary,
        surface = PaymentPaper.stamp,
        onSurface = paper.text,
        onSurfaceVariant = paper.muted,
        error = paper.error,
        outline = paper.outline,
    )
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography,
    ) {
        // The stamp always renders with the paper palette, whatever the app theme is.
        CompositionLocalProvider(
            LocalCherAmiColors provides paper,
            LocalContentColor provides paper.text,
        ) {
            // Width is held between 220 and 320dp. With clip = false the shadow can fall outside
            // the shape. Padding comes after the background, so the background fills the padded
            // area and only the content is inset.
            Box(
                modifier = modifier
                    .widthIn(min = 220.dp, max = 320.dp)
                    .shadow(
                        elevation = 3.dp,
                        shape = shape,
                        clip = false,
                    )
                    .background(PaymentPaper.stamp, shape)
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}

/**
 * The image is decorative, so it has no content description. It is drawn square at the given size
 * and fitted inside without cropping.
 */
@Composable
fun PaymentWaxSeal(size: Dp = 56.dp) {
    Image(
        painter = painterResource(R.drawable.invite_seal_art),
        contentDescription = null,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

/**
 * A payment message on its stamp: asked for or paid, the amount and the address, with the wax
 * seal once it is paid.
 */
@Composable
fun PaymentNote(ref: PaymentRequestRef) {
    PaymentStamp {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.widthIn(max = 220.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(if (ref.isPaid) R.string.compose_split_status_paid else R.string.compose_split_status_requested),
                    fontWeight = FontWeight.SemiBold,
                )
                // The amount line is skipped when amount is null. trim removes the stray space
                // when symbol is blank.
                ref.amount?.let { Text("$it ${ref.symbol}".trim(), style = MaterialTheme.typography.titleLarge) }
                // Long addresses stay on one line and are ellipsized within the 220dp column.
                Text(ref.address, fontSize = AppType.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // For paid requests only, the seal appears 10dp to the right of the text, centered
            // vertically.
            if (ref.isPaid) PaymentWaxSeal(40.dp)
        }
    }
}
