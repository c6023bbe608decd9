/*
 * Renders the "About the developer" screen and its two dialogs from a single `DeveloperInfo`
 * loaded once per composition. Two pieces of state drive the dialogs: `pendingLink`, which a link
 * tap sets to show a leave-the-app confirmation, and `showTipChooser`, which the Tip button sets
 * to show `TipDialog`. A link only reaches `openExternal` through that confirmation, and
 * `openExternal` re-checks the URL with `DeveloperInfo.projectUrl` before it starts a browsable
 * `ACTION_VIEW`. `TipDialog` gathers a preset or custom amount and a transfer mode, then closes
 * itself and starts `MidnightTestWalletActivity` with the username, label, base-unit amount and
 * privacy flag as intent extras.
 */
package com.renvotro.midnightmessenger.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletActivity
import com.renvotro.midnightmessenger.wallet.TestDollar

/**
 * You → About the developer. Three sections drawn from
 * [DeveloperInfo]: a bio with avatar headline, a list of outbound
 * project links (each tap routes through a confirmation dialog that
 * discloses referral / sponsored content and the browser hand-off),
 * and a testnet-only Tip card that hands control to
 * [MidnightTestWalletActivity] with the developer's Midnight username
 * prefilled.
 */
@Composable
fun AboutDeveloperScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // `remember` has no keys, so `DeveloperInfo.load` runs once while this screen stays in
    // composition, and recompositions reuse the same object.
    val info = remember { DeveloperInfo.load(context) }
    // A non-null value means the leave-the-app dialog is open for that link. Every way out of the
    // dialog resets it to null, so at most one confirmation shows at a time.
    var pendingLink by remember { mutableStateOf<DeveloperInfo.Link?>(null) }
    var showTipChooser by remember { mutableStateOf(false) }

    // Sends the system back gesture to the same `onBack` as the toolbar arrow, so both routes
    // leave the screen the same way.
    BackHandler(onBack = onBack)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CherAmi.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.the_letter_back),
                )
            }
            Text(
                text = stringResource(R.string.you_about_dev_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // The content column takes the rest of the height below the toolbar row and scrolls on its
        // own, so the toolbar stays fixed while the long sections scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: avatar + name + handle.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = midnightShape(18.dp),
                color = CherAmi.colors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(CherAmi.colors.raised),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Builds up to two initials for the avatar from space-separated words.
                            // For example, "Jane Q Doe" splits into Jane, Q and Doe, maps to J, Q
                            // and D, and keeps the first two, giving "JQ". Runs of spaces produce
                            // empty words whose `firstOrNull()` is null, so `mapNotNull` drops
                            // them. A name with no letters leaves the circle empty.
                            Text(
                                text = info.name.split(' ').mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString(""),
                                style = MaterialTheme.typography.titleLarge,
                                color = CherAmi.colors.brass,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text(
                                text = info.name,
                                style = MaterialTheme.typography.titleLarge,
                                color = CherAmi.colors.text,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Shows the handle and, only when the role is non-empty, a middle-dot
                            // separator and the role. With a role this reads "@name · role";
                            // without one it is just "@name".
                            Text(
                                text = buildString {
                                    append("@")
                                    append(info.username)
                                    if (info.role.isNotEmpty()) {
                                        append(" · ")
                                        append(info.role)
                                    }
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = CherAmi.colors.muted,
                            )
                        }
                    }
                    // Each bio entry becomes its own paragraph, in list order. An empty list shows
                    // only the avatar row.
                    info.bio.forEach { p ->
                        Text(
                            text = p,
                            style = MaterialTheme.typography.bodyLarge,
                            color = CherAmi.colors.text,
                        )
                    }
                }
            }

            // Outbound links.
            if (info.links.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.you_dev_projects_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = CherAmi.colors.text,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // A tap only stores the link in `pendingLink`; the browser opens later, from the
                // dialog's confirm button. Each card also repeats the referral disclosure and
                // shows the host, so the destination is visible before any tap.
                info.links.forEach { link ->
                    Surface(
                        onClick = { pendingLink = link },
                        modifier = Modifier.fillMaxWidth(),
                        shape = midnightShape(16.dp),
                        color = CherAmi.colors.surface,
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    text = link.title,
                                    color = CherAmi.colors.text,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                if (link.detail.isNotEmpty()) {
                                    Text(
                                        text = link.detail,
                                        fontSize = AppType.bodySmall,
                                        color = CherAmi.colors.muted,
                                    )
                                }
                                // Shows only the host that `hostOf` derives from the link URL. The
                                // confirmation dialog shows the same host.
                                Text(
                                    text = DeveloperInfo.hostOf(link.url),
                                    fontSize = AppType.labelMedium,
                                    color = CherAmi.colors.airmail,
                                )
                                Text(
                                    text = stringResource(R.string.you_dev_referral_disclosure),
                                    fontSize = AppType.labelMedium,
                                    color = CherAmi.colors.muted,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                                contentDescription = stringResource(R.string.you_dev_opens_browser),
                                tint = CherAmi.colors.muted,
                            )
                        }
                    }
                }
            }

            // Tip testnet tokens.
            Text(
                text = stringResource(R.string.you_dev_tip_title),
                style = MaterialTheme.typography.titleMedium,
                color = CherAmi.colors.text,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp),
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = midnightShape(16.dp),
                color = CherAmi.colors.surface,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The tip card shows `info.username` as the handle. The wallet intent sends
                    // `info.lookupUsername` instead, so the two fields can differ.
                    Text(
                        text = "@${info.username}",
                        color = CherAmi.colors.brass,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = stringResource(R.string.you_dev_tip_when_live, info.username),
                        fontSize = AppType.bodySmall,
                        color = CherAmi.colors.muted,
                    )
                    Text(
                        text = stringResource(R.string.you_tip_test_network),
                        fontSize = AppType.bodySmall,
                        color = CherAmi.colors.wax,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Fills the test-network note with the label of
                    // `MidnightNetworkConfig.ACTIVE`, so the card names whichever network config
                    // is active.
                    Text(
                        text = stringResource(
                            R.string.you_tip_test_network_note,
                            MidnightNetworkConfig.ACTIVE.label,
                        ),
                        fontSize = AppType.bodySmall,
                        color = CherAmi.colors.muted,
                    )
                    // Only opens `TipDialog`. Amount, mode and the wallet hand-off are all handled
                    // inside that dialog.
                    Button(
                        onClick = { showTipChooser = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.you_send_tip)) }
                }
            }
        }
    }

    // The dialog stays in composition as long as `pendingLink` holds a link. The captured `link`
    // keeps the URL for the confirm button even though the button clears the state first.
    pendingLink?.let { link ->
        AppAlertDialog(
            onDismissRequest = { pendingLink = null },
            title = { Text(stringResource(R.string.you_leaving_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Names the destination host again and repeats the referral disclosure, so the
                    // user sees both before leaving the app.
                    Text(
                        stringResource(R.string.you_leaving_body, DeveloperInfo.hostOf(link.url)),
                    )
                    Text(
                        text = stringResource(R.string.you_dev_referral_disclosure),
                        fontWeight = FontWeight.Medium,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingLink = null
                    openExternal(context, link.url)
                }) { Text(stringResource(R.string.you_leaving_open)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingLink = null }) {
                    Text(stringResource(R.string.the_letter_cancel))
                }
            },
        )
    }

    // The flag is reset only through `onClose`, which both the dialog's dismiss and its confirm
    // paths call.
    if (showTipChooser) {
        TipDialog(
            info = info,
            onClose = { showTipChooser = false },
        )
    }
}

/**
 * Collects a tip amount and a transfer mode, then hands off to the test wallet. Amount state is
 * either a picked preset or, when `pickedPreset` is null, the custom text. `baseUnits` is derived
 * from whichever is active on each recomposition, and a null result disables the confirm button. A
 * private transfer requires `TestDollar.deployment` to be non-null. If the user asks for private
 * without it, the labels fall back to the wallet token and the confirm slot becomes a
 * switch-to-wallet button instead of a launch.
 */
@Composable
private fun TipDialog(info: DeveloperInfo, onClose: () -> Unit) {
    val context = LocalContext.current
    // Starts on the first preset; a null pick means a custom amount.
    var pickedPreset by remember { mutableStateOf(info.tipPresets.firstOrNull()) }
    var customAmount by remember { mutableStateOf("") }
    var usePrivateTransfer by remember { mutableStateOf(true) }
    // Not remembered, so the deployment check runs again on every recomposition of the dialog.
    val privateTokenPreflight = TestDollar.deployment(context) != null
    // The private token label is shown only when private mode is chosen and the deployment exists.
    // In every other case, including private chosen but not deployed, the chips show "tNIGHT".
    val tokenLabel = if (usePrivateTransfer && privateTokenPreflight) "tUSD-MS" else "tNIGHT"
    // A preset's amount takes priority. The custom text is parsed only while the custom chip is
    // selected. The result is nullable, and null means the confirm button stays disabled.
    val baseUnits = DeveloperInfo.tipBaseUnits(pickedPreset?.amount ?: customAmount)

    AppAlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(stringResource(R.string.you_dev_tip_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    text = stringResource(R.string.you_tip_test_network),
                    color = CherAmi.colors.wax,
                    fontWeight = FontWeight.SemiBold,
                )
                // A chip is highlighted when `pickedPreset` equals that preset. Each label shows
                // the preset's emoji, name, amount and the current token label, so switching mode
                // relabels every chip.
                info.tipPresets.forEach { preset ->
                    FilterChip(
                        selected = pickedPreset == preset,
                        onClick = { pickedPreset = preset },
                        label = {
                            Text("${preset.emoji} ${preset.label} · ${preset.amount} $tokenLabel")
                        },
                    )
                }
                // Selecting this chip sets `pickedPreset` to null, which switches `baseUnits` over
                // to `customAmount`. The typed text is kept while presets are chosen and comes
                // back when this chip is picked again.
                FilterChip(
                    selected = pickedPreset == null,
                    onClick = { pickedPreset = null },
                    label = { Text(stringResource(R.string.you_tip_custom_amount_label)) },
                )
                if (pickedPreset == null) {
                    OutlinedTextField(
                        value = customAmount,
                        onValueChange = { s ->
                            customAmount = s.filter { ch -> ch.isDigit() || ch == '.' }.take(16)
                        },
                        label = { Text(stringResource(R.string.you_tip_amount_label)) },
                        supportingText = {
                            if (customAmount.isNotEmpty() && DeveloperInfo.tipBaseUnits(customAmount) == null) {
                                Text(stringResource(R.string.you_tip_decimals))
                            }
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                Text(
                    text = stringResource(R.string.you_tip_how_to_send),
                    fontWeight = FontWeight.SemiBold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilterChip(
                        selected = usePrivateTransfer,
                        onClick = { usePrivateTransfer = true },
                        label = { Text(stringResource(R.string.you_tip_private_chip)) },
                    )
                    FilterChip(
                        selected = !usePrivateTransfer,
                        onClick = { usePrivateTransfer = false },
                        label = { Text(stringResource(R.string.you_tip_wallet_chip)) },
                    )
                }
                // Picks one of three notes: private with a deployed token, private without one, or
                // wallet transfer. The middle case pairs with the switch-to-wallet button below.
                Text(
                    text = when {
                        usePrivateTransfer && privateTokenPreflight -> stringResource(
                            R.string.you_tip_private_live_note,
                        )
                        usePrivateTransfer -> stringResource(
                            R.string.you_tip_private_note,
                        )
                        else -> stringResource(
                            R.string.you_tip_public_note,
                        )
                    },
                    fontSize = AppType.bodySmall,
                )
            }
        },
        confirmButton = {
            // A private transfer needs the test token deployed; otherwise offer the wallet transfer instead.
            if (usePrivateTransfer && !privateTokenPreflight) {
                // Launches nothing. It flips the mode to wallet, which recomposes the dialog so
                // the normal open-wallet button replaces this one.
                TextButton(onClick = { usePrivateTransfer = false }) {
                    Text(stringResource(R.string.you_tip_use_wallet))
                }
            } else {
                // Closes the dialog first, then starts the wallet activity. `payAmount` is the
                // base-unit value as text, and the button is enabled only when that value is
                // non-null. `tipPrivate` is true only when private mode and the deployment both
                // hold. In this branch that always matches `usePrivateTransfer`, because the other
                // branch handles private without a deployment. A custom amount gets the generic
                // "Tip" label.
                TextButton(
                    onClick = {
                        onClose()
                        val intent = Intent(context, MidnightTestWalletActivity::class.java)
                            .putExtra("tipUsername", info.lookupUsername)
                        val tipLabel = pickedPreset?.let { "${it.emoji} ${it.label}" } ?: "Tip"
                        context.startActivity(
                            intent.putExtra("tipLabel", tipLabel)
                                .putExtra("payAmount", baseUnits.toString())
                                .putExtra("tipPrivate", usePrivateTransfer && privateTokenPreflight),
                        )
                    },
                    enabled = baseUnits != null,
                ) {
                    Text(stringResource(R.string.you_tip_open_wallet))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.the_letter_cancel)) }
        },
    )
}

/**
 * Opens a project link in an external browsable activity. URLs that `DeveloperInfo.projectUrl`
 * rejects are dropped with no feedback to the user.
 */
private fun openExternal(context: Context, url: String) {
    // A null result from `projectUrl` ends the call before any intent is built. Only the string it
    // returns, not the raw input, is parsed into the Uri.
    val safe = DeveloperInfo.projectUrl(url) ?: return
    try {
        // `CATEGORY_BROWSABLE` limits matching to activities that accept browsable links.
        // `FLAG_ACTIVITY_NEW_TASK` lets the start succeed even when the context is not an
        // Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(safe))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        // With no matching handler installed, the user gets a short toast instead of a crash, and
        // the screen stays as it was.
        Toast.makeText(context, context.getString(R.string.you_no_browser), Toast.LENGTH_SHORT).show()
    }
}
