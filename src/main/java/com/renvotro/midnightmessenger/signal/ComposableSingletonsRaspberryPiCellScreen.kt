/*
 * Holds prebuilt composable lambdas that a screen can pass as slot content, so they are created
 * once when the object is first used rather than rebuilt on each recomposition. Each one emits
 * fixed UI: icons, button labels, text for a dialog about opening a link, a save-and-share label
 * and Wi-Fi field labels. Most strings come from stringResource, so they follow the current
 * locale. Values typed with RowScope fit slots that lay out their children in a row; the plain
 * ones fit other slots. None takes parameters or holds state.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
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

/** Composable singletons internal representation. */
internal object ComposableSingletonsRaspberryPiCellScreenKt {
    /**
     * The back icon gets a content description so screen readers announce it, unlike the share
     * icon further down.
     */
    internal val `lambda$-76543040`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.action_back),
        )
    }

    internal val `lambda$1964126811`: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = stringResource(R.string.cell_refresh),
        )
    }

    /**
     * The RowScope receiver lets these labels drop straight into row-based slots such as button
     * content; each renders only one localized string.
     */
    internal val `lambda$132868321`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_pi_get_image))
    }

    internal val `lambda$1694204315`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_retry))
    }

    internal val `lambda$1801147073`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_pi_web_off))
    }

    internal val `lambda$195113490`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_open))
    }

    internal val `lambda$1641694356`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val `lambda$1672216409`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.cell_open_link_title))
    }

    internal val `lambda$-1899460454`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                    text =
                            stringResource(
                                    R.string.cell_open_link_site,
                                    "pi-guide.example",
                            ),
                    fontWeight = FontWeight.SemiBold,
            )
            Text(
                    text = "https://pi-guide.example/raspberry-pi",
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                    text = stringResource(R.string.cell_pi_open_link_body),
                    fontSize = AppType.labelMedium,
            )
        }
    }

    /**
     * The icon has a null content description because the text beside it already names the action.
     * The 18 dp size keeps it small next to the label, and the 6 dp spacer separates the two.
     */
    internal val `lambda$315267487`: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(
                text =
                        stringResource(
                                R.string.cell_pi_save_share,
                                "carriermsg-loft.txt",
                        )
        )
    }

    internal val `lambda$654911093`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cell_pi_save_file))
    }

    internal val `lambda$-1446506469`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_share))
    }

    internal val `lambda$-919949294`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_close))
    }

    /**
     * Shows the file name as a literal. The same name is also formatted into the share label
     * above, so changing only one makes them disagree.
     */
    internal val `lambda$1986103164`: @Composable () -> Unit = {
        Text(text = "carriermsg-loft.txt")
    }

    /**
     * These Wi-Fi labels have no RowScope receiver, so they suit slots such as a text field's
     * label.
     */
    internal val `lambda$1734520205`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.cell_pi_wifi_name))
    }

    internal val `lambda$-821664508`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.cell_pi_wifi_password))
    }

    internal val `lambda$-698760571`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.cell_pi_wifi_country))
    }
}
