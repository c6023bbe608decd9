/*
 * Holds fixed composable slot contents for the stories screens, such as dialog titles, bodies,
 * button labels and icons, as values of one singleton object. A caller that passes one of these
 * lambdas gets the same instance every time. Each lambda looks up its string resource when it is
 * composed, so the text follows the current locale. Lambdas typed `@Composable () -> Unit` fill
 * plain slots such as titles, text and icons. Lambdas with a `RowScope` receiver fill row-laid
 * content such as button bodies. The object keeps no mutable state and needs no particular call
 * order.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

/** Stories dialogs/chrome UI lambdas. */
object ComposableSingletonsStoriesUi {

    internal val lambda_m300304519: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_add_to_profile))
    }

    internal val lambda_1430245488: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_remove_from_profile))
    }

    /**
     * Draws the same label as lambda_1430245488, but it is a separate instance, so editing one
     * leaves the other unchanged.
     */
    internal val lambda_m1643300409: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_remove_from_profile))
    }

    /**
     * Shows the same close label as lambda_m1700573830, but it has no `RowScope` receiver, so it
     * only fits slots that take a plain composable.
     */
    internal val lambda_m787001584: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_close))
    }

    /**
     * The tint is fixed to white and ignores the theme, so the icon stays visible only on a dark
     * background.
     */
    internal val lambda_m1222764081: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.action_close),
            tint = Color.White,
        )
    }

    internal val lambda_1479049289: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.upd_more),
            tint = Color.White,
        )
    }

    /**
     * No tint is passed, so the icon falls back to Material's default content color, and its size
     * is fixed at 18dp.
     */
    internal val lambda_m325590711: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.upd_dismiss),
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The "+  " prefix with two spaces is joined outside the resource and is not localized.
     * lambda_m619517011 shows the same text without the prefix.
     */
    internal val lambda_1370689289: @Composable RowScope.() -> Unit = {
        Text(
            "+  " + androidx.compose.ui.res.stringResource(R.string.upd_add_another),
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val lambda_m783651342: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_delete_title))
    }

    internal val lambda_133705036: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_delete_from_phone))
    }

    internal val lambda_m1489022505: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_cancel))
    }

    internal val lambda_m1415437927: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_delete))
    }

    internal val lambda_m1068787245: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_sent_to_title))
    }

    /**
     * The white color is fixed here and ignores the theme.
     */
    internal val lambda_1696035060: @Composable RowScope.() -> Unit = {
        Text(
            androidx.compose.ui.res.stringResource(R.string.upd_add_to_profile),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val lambda_m746480490: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_view))
    }

    internal val lambda_249323136: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_retry))
    }

    internal val lambda_m1700573830: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_close))
    }

    internal val lambda_m1443072043: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_sent_to_menu))
    }

    internal val lambda_m845166121: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_remove))
    }

    /**
     * Renders the same cancel label as lambda_m1489022505, as a separate `RowScope` instance.
     */
    internal val lambda_m918750699: @Composable RowScope.() -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.action_cancel))
    }

    internal val lambda_m619517011: @Composable RowScope.() -> Unit = {
        Text(
            androidx.compose.ui.res.stringResource(R.string.upd_add_another),
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Used together with lambda_1897311823, which supplies the body text for the same unpin
     * prompt.
     */
    internal val lambda_m213379536: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_unpin_title))
    }

    internal val lambda_1897311823: @Composable () -> Unit = {
        Text(androidx.compose.ui.res.stringResource(R.string.upd_unpin_body))
    }
}
