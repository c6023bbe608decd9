package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.HideIp
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileField
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

private val Labels = ComposableSingletonsProveRevealScreenKt

/**
 * What you prove and what you reveal: whether you are a verified adult (and the way to get
 * verified), each profile field you filled with who actually sees it (tap to change), how many
 * fields everyone, mutuals and contacts reach, what never leaves the phone, what the network
 * itself can see, and what is still to come. [preview] stands in for the live data in previews.
 */
@Composable
fun ProveRevealScreen(onBack: () -> Unit, preview: ProveRevealPreview? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val liveVerified by VerificationPrefs.verifiedAdultState(context).collectAsState()
    val liveHideIp by HideIp.mode.collectAsState()
    val profile = preview?.profile ?: remember(reload.intValue) { SignalMessaging.ownProfile() }
    val verified = preview?.verified ?: liveVerified
    val hideIp = preview?.hideIp ?: liveHideIp
    val rows = remember(profile) { Disclosure.rows(profile) }
    var choosing by remember { mutableStateOf<Disclosure.FieldRow?>(null) }
    var verifying by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Labels.`lambda$_1640032780`)
            Text(stringResource(R.string.prove_title), style = MaterialTheme.typography.titleLarge)
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(Disclosure.provenLine(verified)), style = MaterialTheme.typography.titleMedium)
                if (!verified) OutlinedButton(onClick = { verifying = true }, content = Labels.`lambda$_1334830674`)
            }
        }
        Text(stringResource(Disclosure.TIERS), style = MaterialTheme.typography.titleSmall)
        val (everyone, mutual, contacts) = Disclosure.reach(rows)
        Text(stringResource(R.string.prove_reach, everyone, mutual, contacts), fontSize = AppType.bodySmall)
        Disclosure.byAudience(rows).forEach { (audience, fields) ->
            Text(stringResource(Disclosure.short(audience)), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Text(stringResource(Disclosure.explain(audience)), fontSize = AppType.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            fields.forEach { row ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = preview == null) { choosing = row }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(row.field.label, Modifier.weight(1f))
                    if (row.limitedByBasics) Text(stringResource(Disclosure.short(row.chosen)), fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
        Text(stringResource(R.string.prove_never_leaves), style = MaterialTheme.typography.titleSmall)
        Labels.`lambda$_153053378`()
        Text(stringResource(R.string.prove_network_sees), style = MaterialTheme.typography.titleSmall)
        Disclosure.networkSees(hideIp).forEach { Bullet(stringResource(it)) }
        Text(stringResource(R.string.prove_coming), style = MaterialTheme.typography.titleSmall)
        Disclosure.COMING.forEach { Bullet(stringResource(it)) }
        RevealTiersExplainer()
    }

    choosing?.let { row ->
        var picked by remember(row) { mutableStateOf(row.chosen) }
        AlertDialog(
            onDismissRequest = { choosing = null },
            title = { Text(row.field.label) },
            text = {
                Column {
                    Audience.entries.forEach { a ->
                        Row(Modifier.fillMaxWidth().clickable { picked = a }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = picked == a, onClick = { picked = a })
                            Column {
                                Text(stringResource(Disclosure.short(a)))
                                Text(stringResource(Disclosure.explain(a)), fontSize = AppType.bodySmall)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val field: ProfileField = row.field
                        choosing = null
                        scope.launch {
                            problem = SignalMessaging.editOwnProfile(context) { p ->
                                OwnProfile(
                                    p.displayName, p.pronouns, p.bio, p.avatarJpeg, p.details, p.audiences.with(field, picked),
                                    p.isBusiness, p.basicsOnly, p.aiHost, p.highlightAudiences,
                                )
                            }
                            reload.intValue++
                        }
                    },
                    content = Labels.`lambda$1278669446`,
                )
            },
            dismissButton = { TextButton(onClick = { choosing = null }, content = Labels.`lambda$1689279812`) },
        )
    }
    if (verifying) {
        Dialog(onDismissRequest = { verifying = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) { GetVerifiedScreen(onBack = { verifying = false }) }
        }
    }
}

/** One point of a list: a dot and its words. */
@Composable
internal fun Bullet(text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("•  ", color = MaterialTheme.colorScheme.primary)
        Text(text, fontSize = AppType.bodySmall)
    }
}
