/*
 * Holds fixed composable lambdas, built once as object fields because none of them reads state or
 * parameters. Four of them take a LazyItemScope receiver and act as list item bodies: a more
 * heading, a ramp card, a headline and an overview card. The overview card draws its text through
 * the ColumnScope lambda. The last two are a row label and a small padded tag.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.MoonPayRampCard
import com.renvotro.midnightmessenger.wallet.WalletMoreHeading

// Shared, state-free composable lambdas used by the standalone wallet screen.
internal object ComposableSingletonsStandaloneWalletScreen {
    /**
     * Ignores its LazyItemScope receiver and only calls WalletMoreHeading.
     */
    internal val `lambda$1747045442`: @Composable LazyItemScope.() -> kotlin.Unit = {
        WalletMoreHeading()
    }

    internal val `lambda$-231300772`: @Composable LazyItemScope.() -> kotlin.Unit = {
        MoonPayRampCard()
    }

    /**
     * The title is looked up from resources each time it is composed, so it follows the current
     * locale.
     */
    internal val `lambda$-1503759606`: @Composable LazyItemScope.() -> kotlin.Unit = {
        Text(
            text = stringResource(
                R.string.wal_look_title
            ),
            style = MaterialTheme.typography.headlineLarge
        )
    }

    /**
     * Puts the title above the body, inset 18 dp with a 6 dp gap between them. The ColumnScope
     * receiver lets Card take this lambda as its content.
     */
    internal val `lambda$82076533`: @Composable ColumnScope.() -> kotlin.Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(
                    R.string.wal_overview_private_title
                ),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(
                    R.string.wal_overview_private_body
                ),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * A full-width card with 18 dp corners on the CherAmi surface colour. Its text comes from the
     * column lambda above, so wording or layout changes go there.
     */
    internal val `lambda$1386585731`: @Composable LazyItemScope.() -> kotlin.Unit = {
        androidx.compose.material3.Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = CherAmi.colors.surface
            ),
            content = `lambda$82076533`
        )
    }

    /**
     * Has no style of its own, so it takes whatever text style the enclosing row supplies.
     */
    internal val `lambda$-2036604562`: @Composable RowScope.() -> kotlin.Unit = {
        Text(
            text = stringResource(
                R.string.wal_overview_open_test_wallet
            )
        )
    }

    /**
     * Has no receiver, so it fits any plain composable slot. It draws brass labelMedium text
     * padded 10 dp left and right and 3 dp top and bottom.
     */
    internal val `lambda$1036586481`: @Composable () -> kotlin.Unit = {
        Text(
            text = stringResource(
                R.string.wal_look_no_money
            ),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = CherAmi.colors.brass,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
