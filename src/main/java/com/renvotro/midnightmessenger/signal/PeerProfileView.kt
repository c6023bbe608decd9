package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.CellMoves
import com.renvotro.midnightmessenger.signalpilot.ProfileDetails
import com.renvotro.midnightmessenger.signalpilot.ProfileField
import com.renvotro.midnightmessenger.signalpilot.ProfileInterestCatalog
import com.renvotro.midnightmessenger.signalpilot.VerificationBadges
import com.renvotro.midnightmessenger.signalpilot.VerifiedFacts
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Labels = ComposableSingletons_PeerProfileViewKt

/**
 * A person's profile as they share it with you: photo, name, tier and badges, bio and status,
 * the details their audiences let you see, their videos, highlights and interest, their links
 * and wallets (copy an address), and this chat's read-receipt switch. From a chat ([chat] set) it
 * also offers message, voice/video call, the chat's media and block.
 */
@Composable
fun PeerProfileView(peerAccountId: String, chat: PeerProfileChat?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by SignalMessaging.state.collectAsState()
    val revision = (state as? SignalState.Ready)?.revision ?: 0
    val contact = remember(revision, peerAccountId) { SignalMessaging.contact(peerAccountId) }
    val details = contact?.details
    var openLink by remember { mutableStateOf<String?>(null) }
    var gallery by remember { mutableStateOf(false) }
    var receiptsOpen by remember { mutableStateOf(false) }
    val vouchError = remember { mutableStateOf<String?>(null) }
    val vouching = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = Labels.`lambda_717713054`)
                    Text(stringResource(R.string.chat_profile_title), style = MaterialTheme.typography.titleLarge)
                }
                if (contact == null) {
                    // Not known yet: fetch what's new for this person, then the profile re-reads.
                    TextButton(
                        onClick = { SignalMessaging.openAndRefresh(scope, context, peerAccountId) },
                        modifier = Modifier.padding(horizontal = 16.dp),
                        content = Labels.`lambda_46141462`,
                    )
                    return@Column
                }
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ContactAvatar(contact, size = 96)
                    Text(contactTitle(contact), style = MaterialTheme.typography.headlineSmall)
                    contact.username?.let { name ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("@$name", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            TierMark(name)
                        }
                    }
                    contact.pronouns?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = AppType.bodySmall) }
                    PeerBadges(peerAccountId, contact.username, details)
                    remember(contact) { SignalMessaging.resembledHandle(contact) }?.let {
                        Text(stringResource(R.string.chat_profile_lookalike, it), color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                    }
                    details?.statusAt(System.currentTimeMillis())?.let { Text(it, fontWeight = FontWeight.Medium) }
                    contact.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
                }
                chat?.let { c ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        TextButton(onClick = { onClose(); c.onMessage() }) { Text(stringResource(R.string.sigb_profile_message)) }
                        TextButton(onClick = { c.onCall(false) }) { Text(stringResource(R.string.sigb_call_voice)) }
                        TextButton(onClick = { c.onCall(true) }) { Text(stringResource(R.string.sigb_call_video)) }
                        if (c.media != null) TextButton(onClick = { gallery = true }, content = Labels.`lambda_1909131848`)
                    }
                }
                details?.let { d ->
                    PeerDetailLines(d)
                    ProfileVideosRow(d.videos)
                    HighlightsRow(peerAccountId, d.highlights)
                    d.links.forEach { link ->
                        Text(
                            link.label.ifBlank { link.url },
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(horizontal = 16.dp).clickable { openLink = link.url },
                        )
                    }
                    d.website?.takeIf { it.isNotBlank() }?.let { site ->
                        Text(site, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp).clickable { openLink = site })
                    }
                    d.wallets.forEach { w ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(w.label ?: (ProfileLabels.chains[w.chain] ?: w.chain), fontWeight = FontWeight.Medium)
                                Text(w.address, fontSize = AppType.bodySmall, maxLines = 1)
                            }
                            TextButton(onClick = {
                                val label = context.getString(R.string.chat_profile_copy_address)
                                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, w.address))
                                Toast.makeText(context, context.getString(R.string.action_copied), Toast.LENGTH_SHORT).show()
                            }, content = Labels.`lambda_636260837`)
                        }
                    }
                }
                InterestSection(peerAccountId, revision)
                // Read receipts for this person: its own choice, or the default named with its state.
                Row(
                    Modifier.fillMaxWidth().clickable { receiptsOpen = true }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) { Labels.`lambda_340934141`() }
                    val choice = remember(revision, receiptsOpen) { SignalMessaging.readReceiptsChoice(peerAccountId) }
                    Text(stringResource(ReadReceiptsWords.value(choice, SignalMessaging.readReceiptsEnabled())), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Vouch for this person: it counts toward their standing; the profile closes when done.
                TextButton(
                    enabled = !vouching.value,
                    onClick = {
                        vouching.value = true
                        vouchError.value = null
                        scope.launch { showVouchResult(context, peerAccountId, contactTitle(contact), onClose, vouchError, vouching) }
                    },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { ComposableSingletonsSignalUiKt.chatMenuVouch1403() }
                vouchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
                if (chat != null && !SignalMessaging.isBlocked(peerAccountId)) {
                    TextButton(onClick = { chat.onBlocked() }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text(stringResource(R.string.action_block), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
    if (receiptsOpen) ReadReceiptsDialog(peerAccountId) { receiptsOpen = false }
    openLink?.let { url ->
        AlertDialog(
            onDismissRequest = { openLink = null },
            title = Labels.`lambda_829315999`,
            text = { Text(url) },
            confirmButton = {
                TextButton(onClick = {
                    openLink = null
                    val uri = Uri.parse(if (url.contains("://")) url else "https://$url")
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }, content = Labels.`lambda_1909131848`)
            },
            dismissButton = { TextButton(onClick = { openLink = null }, content = Labels.`lambda_1341784618`) },
        )
    }
    val media = chat?.media
    if (gallery && media != null && contact != null) ChatMediaGalleryDialog(media, contactTitle(contact), { gallery = false })
}

/** The person's badges: their tier from the directory and the verified facts their card carries. */
@Composable
private fun PeerBadges(peerAccountId: String, username: String?, details: ProfileDetails?) {
    var tier by remember(username) { mutableStateOf<Int?>(null) }
    var facts by remember(peerAccountId) { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(username) { tier = username?.let { SignalMessaging.tierOf(it) } }
    LaunchedEffect(peerAccountId, details?.verifiedFacts) {
        val card = details?.verifiedFacts.orEmpty()
        facts = if (card.isEmpty()) emptyMap() else withContext(Dispatchers.IO) {
            VerifiedFacts.fromCard(card, peerAccountId, TierTrust::keyFor, CellMoves.ED25519, System.currentTimeMillis())
        }
    }
    VerificationBadgeRow(VerificationBadges.of(tier, facts))
}

/** The shared details, one labelled line each; a field left empty shows nothing. */
@Composable
private fun PeerDetailLines(d: ProfileDetails) {
    val lines = buildList {
        d.age?.let { add(ProfileField.AGE to it.toString()) }
        d.location?.let { add(ProfileField.LOCATION to it) }
        d.neighborhood?.let { add(ProfileField.NEIGHBORHOOD to it) }
        d.work?.let { add(ProfileField.WORK to it) }
        d.company?.let { add(ProfileField.COMPANY to it) }
        d.education?.let { add(ProfileField.EDUCATION to it) }
        d.heightCm?.let { add(ProfileField.HEIGHT to ProfileLabels.height(it, false)) }
        ProfileInterestCatalog.shown(d).takeIf { it.isNotEmpty() }?.let { shown ->
            add(ProfileField.INTERESTS to shown.joinToString { listOfNotNull(it.emoji, it.text).joinToString(" ") })
        }
        if (d.languages.isNotEmpty()) add(ProfileField.LANGUAGES to d.languages.joinToString())
        d.pets?.let { add(ProfileField.PETS to it) }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lines.forEach { (field, value) -> DetailLine(stringResource(ProfileLabels.fieldRes(field)), value) }
        if (d.lookingFor.isNotEmpty()) {
            DetailLine(
                stringResource(ProfileLabels.fieldRes(ProfileField.LOOKING_FOR)),
                d.lookingFor.map { v -> ProfileLabels.lookingForRes[v]?.let { stringResource(it) } ?: v }.joinToString(),
            )
        }
        d.relationship?.let { v ->
            DetailLine(stringResource(ProfileLabels.fieldRes(ProfileField.RELATIONSHIP)), ProfileLabels.relationshipRes[v]?.let { stringResource(it) } ?: v)
        }
        listOf(ProfileField.DRINKS to d.drinks, ProfileField.SMOKES to d.smokes).forEach { (field, v) ->
            v?.let { DetailLine(stringResource(ProfileLabels.fieldRes(field)), ProfileLabels.habitsRes[it]?.let { r -> stringResource(r) } ?: it) }
        }
        d.kids?.let { v -> DetailLine(stringResource(ProfileLabels.fieldRes(ProfileField.KIDS)), ProfileLabels.kidsRes[v]?.let { stringResource(it) } ?: v) }
        d.prompts.forEach { p ->
            DetailLine(ProfileLabels.promptRes[p.q]?.let { stringResource(it) } ?: p.q, p.a)
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(label, fontSize = AppType.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
    Spacer(Modifier.padding(1.dp))
}
