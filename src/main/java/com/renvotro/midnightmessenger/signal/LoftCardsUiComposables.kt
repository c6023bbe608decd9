/*
 * Top-level composable lambdas supply text and icon content for loft card slots, and each label
 * resolves its string resource when composed, so it follows the current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Shared composable content slots for the loft cards, held as singletons so
 * the same lambda instances are reused across recompositions.
 */
val shareLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.lofts_share))
}
/**
 * A null contentDescription makes accessibility services treat the icon as decorative, so any
 * accompanying text must carry its meaning.
 */
val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, contentDescription = null)
}
val scanAgainLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.lofts_scan_again))
}
/**
 * This uses the same scanner icon as scanButtonContent but without a fixed size, so it takes
 * Icon's default size.
 */
val qrCodeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
}
/**
 * The RowScope receiver means this can only fill Row-scoped slots such as Button content; a 20dp
 * icon and an 8dp spacer come before the label.
 */
val scanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.QrCodeScanner,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.cell_hub_scan), fontSize = AppType.bodyLarge)
}
/**
 * This is typed with a RowScope receiver, unlike shareLabel, so it fits Button-style content slots
 * directly.
 */
val startButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lofts_start))
}
