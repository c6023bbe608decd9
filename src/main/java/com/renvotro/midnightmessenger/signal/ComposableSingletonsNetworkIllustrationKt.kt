/*
 * Holds two composable lambdas, each created once as a field of one object, for the network
 * illustration screen: a padded label and a white back icon. Both read their text from string
 * resources during composition, so they follow the current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Shared composable lambdas for the network illustration screen: the back
 * icon and the illustration-only label.
 */
internal object ComposableSingletonsNetworkIllustrationKt {
    /**
     * The padding is applied to the Text itself, so the label grows by 24 dp in width and 12 dp in
     * height around the string.
     */
    internal val `lambda$818531619`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.cell_illus_only), modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color(0xFFD3C8B0), fontSize = AppType.labelMedium) }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description gives
     * screen readers a spoken label.
     */
    internal val `lambda$549938697`: @Composable () -> Unit =
        @Composable { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = Color.White) }
}
