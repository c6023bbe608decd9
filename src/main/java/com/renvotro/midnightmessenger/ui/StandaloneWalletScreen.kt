/*
 * Builds a Compose wallet screen. StandaloneWalletScreen shows either MidnightUsesScreen or the
 * shared overview list, and gives that list a test-wallet card plus callbacks. Those callbacks
 * start MidnightTestWalletActivity, with an optional "openAction" string extra naming the flow to
 * open. MidnightWalletOverview lays everything out in one LazyColumn and decides which optional
 * items appear from which of its arguments are non-null. The two on-screen flags, showUses and
 * peopleOpen, are held with rememberSaveable, so the chosen screen or open dialog is restored
 * after a configuration change.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletActivity
import com.renvotro.midnightmessenger.wallet.TestDollar

/**
 * Standalone test wallet. The wallet body is the shared [MidnightWalletOverview];
 * this wrapper adds a test-wallet card above it. The card's Send / Receive / Scan
 * buttons ([WalletBigButton]) and the manage button launch
 * [MidnightTestWalletActivity]; the "How it uses Midnight" row switches to
 * [MidnightUsesScreen].
 */
 @Composable
 fun StandaloneWalletScreen(modifier: Modifier = Modifier, onAuthenticate: (() -> Unit) -> Unit) {
    val context = LocalContext.current
    // Saveable, so after recreation the user stays on whichever of the two screens they chose.
    var showUses by rememberSaveable { mutableStateOf(false) }
 
    // The early return means the overview is not composed at all while the uses screen is shown.
    // onBack clears the flag, and the next recomposition draws the overview again.
    if (showUses) {
        MidnightUsesScreen(onBack = { showUses = false }, modifier = modifier)
        return
    }
 
    // Local helper shared by every button on the card. A null action starts the activity with no
    // extra. Any other value is put under "openAction", so open("scan") yields an Intent carrying
    // openAction = "scan".
    fun open(action: String?) {
        context.startActivity(Intent(context, MidnightTestWalletActivity::class.java).apply {
            if (action != null) putExtra("openAction", action)
        })
    }
 
    // The test-dollar callback maps only TEST_DOLLAR_SEND to "tusd-send"; every other section
    // becomes "tusd-receive". The card lambda below is composed by the overview as its own list
    // item.
    MidnightWalletOverview(
        modifier = modifier,
        onHowItUsesMidnight = { showUses = true },
        onOpenTestDollar = { section ->
            open(if (section == com.renvotro.midnightmessenger.wallet.WalletHome.Section.TEST_DOLLAR_SEND) "tusd-send" else "tusd-receive")
        },
        testWallet = {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = CherAmi.colors.surface)) {
                // The card body stacks the title block, description, catch-up line, button row and
                // manage button, with 12dp between each.
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The title is a format string filled with the label of
                            // MidnightNetworkConfig.ACTIVE, so it names whichever network config
                            // is active.
                            Text(
                                stringResource(R.string.wal_overview_test_wallet_title, MidnightNetworkConfig.ACTIVE.label),
                                style = MaterialTheme.typography.titleLarge,
                            )
                            // RoundedCornerShape(50) is a percentage, which rounds the ends fully
                            // and turns the badge into a pill.
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = CherAmi.colors.raised,
                            ) {
                                Text(
                                    stringResource(R.string.wal_overview_test_wallet_badge),
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    Text(
                        stringResource(R.string.wal_overview_test_wallet_body),
                        style = MaterialTheme.typography.bodyMedium, color = CherAmi.colors.muted,
                    )
                    com.renvotro.midnightmessenger.wallet.WalletCatchUpLine()
                    // Each of the three buttons takes weight(1f), so they split the row width
                    // equally. Each one passes its own action string to open().
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        com.renvotro.midnightmessenger.wallet.WalletBigButton(
                            Icons.Default.ArrowUpward, stringResource(R.string.action_send), false,
                            onClick = { open("send") },
                            modifier = Modifier.weight(1f),
                        )
                        com.renvotro.midnightmessenger.wallet.WalletBigButton(
                            Icons.Default.ArrowDownward, stringResource(R.string.wal_action_receive), false,
                            onClick = { open("receive") },
                            modifier = Modifier.weight(1f),
                        )
                        com.renvotro.midnightmessenger.wallet.WalletBigButton(
                            Icons.Default.QrCodeScanner, stringResource(R.string.wal_look_scan), false,
                            onClick = { open("scan") },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Passing null opens the activity with no "openAction" extra, which is the
                    // same Intent the overview's manage row builds.
                    OutlinedButton(onClick = { open(null) }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.wal_overview_test_wallet_manage))
                    }
                }
            }
        },
    )
}
 /**
  * The wallet overview list: a header, the optional [testWallet] card, the
  * asset list, and the "more" section. The "How it uses Midnight" row only
  * shows when [onHowItUsesMidnight] is given, the manage row only when
  * [testWallet] is given.
  */
@Composable
fun MidnightWalletOverview(
    modifier: Modifier = Modifier,
    onHowItUsesMidnight: (() -> Unit)? = null,
    onOpenTestDollar: ((com.renvotro.midnightmessenger.wallet.WalletHome.Section) -> Unit)? = null,
    testWallet: @Composable (() -> Unit)? = null,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Checked on every composition. A non-null deployment for this context is what tells the asset
    // list that a test dollar exists.
    val hasTestDollar = TestDollar.deployment(context) != null
    // Saveable flag for the people-and-wallets dialog, which is drawn after the list.
    var peopleOpen by rememberSaveable { mutableStateOf(false) }
    LazyColumn(modifier = modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Text(stringResource(R.string.wal_tab_wallet), style = MaterialTheme.typography.titleMedium,
                color = CherAmi.colors.muted)
        }
        // The test-wallet card, when given, sits above the asset list.
        if (testWallet != null) {
            item { testWallet() }
        }
        item {
            // Apart from hasTestDollar, the positional arguments are fixed as null, null and false
            // here. onOpen forwards onOpenTestDollar, which may itself be null when a caller omits
            // it.
            com.renvotro.midnightmessenger.wallet.WalletAssetList(
                hasTestDollar, null, null, false,
                onOpen = onOpenTestDollar,
            )
        }
        item {
            Text(
                stringResource(R.string.wal_more_header),
                style = MaterialTheme.typography.titleMedium,
                color = CherAmi.colors.muted,
            )
        }
        // StandaloneWalletScreen always supplies this callback, so in that screen the row always
        // appears.
        if (onHowItUsesMidnight != null) {
            item {
                com.renvotro.midnightmessenger.wallet.WalletMoreRow(
                    stringResource(R.string.mid_wallet_link),
                    onClick = onHowItUsesMidnight,
                )
            }
        }
        // This row is keyed on whether a test-wallet card was given, not on any callback. It
        // starts the activity directly, without an action extra.
        if (testWallet != null) {
            item {
                com.renvotro.midnightmessenger.wallet.WalletMoreRow(
                    stringResource(R.string.wal_more_manage_wallet),
                    onClick = { context.startActivity(Intent(context, MidnightTestWalletActivity::class.java)) },
                )
            }
        }
        // Saved people and wallets, reviewed, added and removed outside any payment.
        item {
            // Only sets the flag; the dialog itself is composed below the LazyColumn, not inside
            // it.
            com.renvotro.midnightmessenger.wallet.WalletMoreRow(
                stringResource(R.string.wal_more_people_wallets),
                onClick = { peopleOpen = true },
            )
        }
        // This note is the last list item and is always shown, whatever arguments were passed.
        item {
            Text(
                stringResource(R.string.wal_more_storage_note),
                style = MaterialTheme.typography.bodySmall,
                color = CherAmi.colors.muted,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
    // The dialog sits outside the LazyColumn so it is not part of list scrolling. onClose clears
    // the saved flag, so it stays closed after recreation.
    if (peopleOpen) ApprovedPeopleDialog(onClose = { peopleOpen = false })
  }
