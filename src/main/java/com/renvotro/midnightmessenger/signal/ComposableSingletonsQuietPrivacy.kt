/*
 * Holds composable lambdas created once as object fields, so the privacy dialogs can reuse the
 * same titles, icon, explainer body and button labels without rebuilding them.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable pieces shared by the privacy dialogs: the end-to-end encryption
 * notice and the AI host explainer.
 */
internal object QuietPrivacyComposables {

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay their
     * children out in a row.
     */
    val gotItLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Got it") }
    val shieldIcon = @Composable {
        // A null contentDescription leaves the icon unannounced by accessibility services, and its
        // tint follows the theme's primary color.
        Icon(Icons.Default.Shield, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
    val encryptedTitle = @Composable { Text("Encrypted end to end") }
    val okLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("OK") }
    val aiHostTitle = @Composable { Text("AI host") }
    val aiHostText = @Composable { ExplainerPoints(QuietPrivacy.AI_HOST_POINTS) }
}
