/*
 * Holds fixed Compose content as stored lambdas: button labels, dialog titles, a blur-tool row and
 * one explanatory message. Because each is a val on an object, callers pass the same instance
 * every time instead of building new content lambdas. Slots with a RowScope receiver fit
 * row-scoped content parameters, while receiverless ones fit plain composable slots such as
 * titles. Most text is hardcoded, and a few labels resolve through stringResource.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Shared, non-capturing composable slots used by the EveningRound screens.
object ComposableSingletonsEveningRoundKt {

    /**
     * The RowScope receiver lets this be passed where row-scoped content is expected, for example
     * a button's content. The label is a literal, so it stays the same in every locale.
     */
    internal val `lambda$407159613`: @Composable RowScope.() -> Unit = {
        Text("Send")
    }

    /**
     * stringResource resolves during composition, so this shared lambda still shows text for the
     * current configuration.
     */
    internal val `lambda$-2055021429`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.compose_send_later))
    }

    internal val `lambda$614290608`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-290686635`: @Composable RowScope.() -> Unit = {
        Text("✏️  Edit: crop, filters, text, draw, stickers")
    }

    /**
     * The null contentDescription leaves the adjacent text as the only spoken label. The 8.dp
     * spacer separates icon and label inside the row.
     */
    internal val `lambda$-1063594036`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.BlurOn, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.upd_tool_blur))
    }

    internal val `lambda$-1796757134`: @Composable () -> Unit = {
        Text(text = "1", fontWeight = FontWeight.Bold)
    }

    /**
     * The white color is fixed rather than themed, so legibility relies on the background behind
     * it.
     */
    internal val `lambda$308803818`: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = Color.White)
    }

    internal val `lambda$1990994367`: @Composable () -> Unit = {
        Text("✕")
    }

    internal val `lambda$-693908222`: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    internal val `lambda$-1882636018`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$554840169`: @Composable () -> Unit = {
        Text("My QR code")
    }

    internal val `lambda$-1786461420`: @Composable RowScope.() -> Unit = {
        Text("Start chat")
    }

    /**
     * This has the same text as the other Cancel slots but is a separate value, so editing one
     * leaves the others unchanged.
     */
    internal val `lambda$1948431331`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Text's fontSize takes a TextUnit, so AppType.bodyMedium must be one for this to compile.
     */
    internal val `lambda$-981315351`: @Composable () -> Unit = {
        Text(
            text = "End-to-end encrypted. They'll see it as a message request until they accept.",
            fontSize = AppType.bodyMedium
        )
    }

    internal val `lambda$427129286`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$-37915059`: @Composable () -> Unit = {
        Text("Scan a QR code")
    }

    internal val `lambda$343903127`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$815188830`: @Composable () -> Unit = {
        Text("Privacy receipt")
    }

    internal val `lambda$1413860333`: @Composable RowScope.() -> Unit = {
        Text("Compare safety number")
    }

    internal val `lambda$568384850`: @Composable RowScope.() -> Unit = {
        Text("What you prove vs. reveal")
    }
}
