/*
 * Holds prebuilt composable lambdas. Each one emits a fixed piece of UI: a button label, a dialog
 * title or body, or an icon for the cells hub and scan screens. Values typed as RowScope
 * extensions are meant for slots that lay their children out in a row, such as button content.
 * Plain composable lambdas fit title, text or icon slots. None of them take parameters or hold
 * state. All strings but two literals come from resources, so text changes belong in the string
 * files.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Shared composable content blocks used by the cells hub screens.
internal object ComposableSingletonsCellsHubKt {
    /**
     * Icon, 6 dp spacer and label sit side by side in the caller's row. The icon's null content
     * description leaves the adjacent text as the only spoken label, so the action is not
     * announced twice.
     */
    internal val `lambda$-978734508`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(size = 6.dp))
        Text(text = stringResource(R.string.cell_hub_scan))
    }

    /**
     * The error color from the theme marks unlinking as a destructive choice, set apart from the
     * neutral labels nearby.
     */
    internal val `lambda$-1225383653`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cell_unlink),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Gives the same output as the lambdas at 52 and 142, but each is a separate value, so editing
     * one leaves the others unchanged.
     */
    internal val `lambda$-38406311`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val `lambda$651112518`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_open))
    }

    internal val `lambda$1299705288`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val `lambda$282956813`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.cell_open_link_title))
    }

    /**
     * Dialog body that stacks three lines with 6 dp of space between them.
     */
    internal val `lambda$-1540230450`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The host name is passed as a format argument into the resource, so every translation
            // of that string must keep a placeholder for it.
            Text(
                text = stringResource(R.string.cell_open_link_site, "relay.lantern.example"),
                fontWeight = FontWeight.SemiBold
            )
            // A literal rather than a resource, so it is not localized. It is drawn in the muted
            // onSurfaceVariant color at labelMedium size.
            Text(
                text = "https://relay.lantern.example/download/",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium
            )
            Text(
                text = stringResource(R.string.cell_open_link_download_cell),
                fontSize = AppType.labelMedium
            )
        }
    }

    /**
     * Identical to the lambda at 123, yet they are separate values and must be edited separately.
     */
    internal val `lambda$1821539375`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back)
        )
    }

    /**
     * Here the icon stands alone with no text beside it, so it carries the scan label as its
     * content description.
     */
    internal val `lambda$912117258`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = stringResource(R.string.cell_hub_scan)
        )
    }

    /**
     * Larger form of the scan button content, with a 20 dp icon, an 8 dp gap and bodyLarge text,
     * against 18 dp and 6 dp at 27.
     */
    internal val `lambda$-582267436`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.size(size = 8.dp))
        Text(
            text = stringResource(R.string.cell_hub_scan),
            fontSize = AppType.bodyLarge
        )
    }

    /**
     * Same icon, spacer and text pattern as 27, using the refresh icon and the retry label.
     */
    internal val `lambda$-1067368266`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(size = 6.dp))
        Text(text = stringResource(R.string.action_retry))
    }

    internal val `lambda$470576886`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_hub_get_the_cell))
    }

    internal val `lambda$-1847718071`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_hub_setup_guide))
    }

    internal val `lambda$-298086738`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back)
        )
    }

    internal val `lambda$334229640`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_no_camera))
    }

    /**
     * Literal text, not a resource, showing the expected link form, which ends in an ellipsis
     * instead of a full value.
     */
    internal val `lambda$-1872757788`: @Composable () -> Unit = {
        Text("https://lantern.example/cell#c=…")
    }

    internal val `lambda$-1873927283`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_use_link))
    }

    internal val `lambda$1587141727`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val `lambda$939323809`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_link_cell))
    }

    internal val `lambda$950760110`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_see_cells))
    }

    internal val `lambda$-813159615`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_another))
    }

    /**
     * Same 18 dp and 6 dp layout as 27, differing only in the label resource.
     */
    internal val `lambda$-1111892188`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.size(size = 6.dp))
        Text(text = stringResource(R.string.cell_scan_again))
    }

    /**
     * Text-only label, like the other single-Text RowScope values. It relies on the caller's row
     * for alignment and padding.
     */
    internal val `lambda$-864364879`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_scan_typed_instead))
    }
}
