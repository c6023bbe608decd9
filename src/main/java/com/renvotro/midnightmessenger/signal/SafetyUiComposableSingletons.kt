/*
 * Holds fixed composable pieces for block, report and unblock screens: text labels, icons and
 * small rows built from string resources and theme colors. Each is a val in an object, so it is
 * created once and every caller that passes it gets the same instance. Pieces typed with a
 * RowScope receiver can only be run inside a RowScope, such as a row-shaped content slot. The
 * others take no receiver. Text is read through stringResource on each composition, so it follows
 * the current locale.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

internal object SafetyUiComposableSingletons {
    /**
     * The theme's error color is used instead of a fixed color, so the label follows whatever
     * color scheme is active.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_block),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /**
     * A null contentDescription leaves this icon unlabeled for accessibility services, so any
     * spoken meaning has to come from nearby text.
     */
    val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Default.Block, contentDescription = null)
    }

    val `lambda-4`: @Composable () -> Unit = {
        Text(stringResource(R.string.you_block_wording))
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.you_send_report))
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    val `lambda-7`: @Composable () -> Unit = {
        Text(stringResource(R.string.you_report_note))
    }

    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_unblock))
    }

    /**
     * Same text and color as `lambda-1`, but it is a separate value, so changing one leaves the
     * other as it is.
     */
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_block), color = MaterialTheme.colorScheme.error)
    }

    val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_report), color = MaterialTheme.colorScheme.error)
    }

    val `lambda-11`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon tint and the text color both use onSurfaceVariant, so the icon and the
            // message share one muted tone.
            Icon(
                Icons.Filled.Block,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            // fontSize takes a TextUnit, so AppType.bodySmall has to hold a size unit rather than
            // a full text style.
            Text(
                stringResource(R.string.you_blocked_message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall
            )
        }
    }

    /**
     * Unlike the block icons, this back icon passes a localized description, so screen readers
     * announce it. `lambda-14` is an identical copy.
     */
    val `lambda-12`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.action_back)
        )
    }

    val `lambda-13`: @Composable () -> Unit = {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Block,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) is available because this Column sits in the Row's scope. It gives the
            // text all the width left after the icon and the 12dp spacer, so long detail text
            // wraps instead of pushing past the row.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.you_blocked_title),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    stringResource(R.string.you_blocked_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium
                )
            }
        }
    }

    val `lambda-14`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.action_back)
        )
    }

    /**
     * Same content as `lambda-8`, kept as its own value.
     */
    val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_unblock))
    }
}
