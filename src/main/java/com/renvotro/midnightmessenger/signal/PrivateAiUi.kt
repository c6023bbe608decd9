/*
 * Builds the Private AI screens in Compose: a clickable row, a full-screen hub dialog listing
 * feature cards, a chat search, and the Drafter sheet. Control runs from the row's open flag into
 * PrivateAiHubDialog, which shows either the hub content or one chat screen depending on openChat.
 * It layers the Drafter dialog on top when its own flag is set. PrivateAiHubContent gets its
 * search as a composable slot, so the card list renders without touching messaging state. The
 * Drafter recomputes suggestions on every edit and passes text back only through onUse; Done and
 * dismiss just close the sheet.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ai.DrafterOffer
import com.renvotro.midnightmessenger.ai.PrivateAiFeatures
import com.renvotro.midnightmessenger.ai.PrivateDrafter
import com.renvotro.midnightmessenger.ai.ReplySuggestionDecision
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.appSecurePolicy

// Private AI surface: a hub of real-vs-coming cards, the on-device Drafter,
// and live chat search.

/**
 * The "Private AI" row for Compose. Opens the hub in its own full-screen
 * dialog.
 */
@Composable
fun PrivateAiRow() {
    // rememberSaveable keeps this flag across activity recreation, so an open hub is shown again
    // after a rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button) { open = true }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.compose_ai_private),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                stringResource(R.string.compose_ai_row_sub),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        Icon(
            Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The hub is composed only while open is true. Its inner flags use plain remember, so closing
    // and reopening it always starts back at the card list.
    if (open) PrivateAiHubDialog(onClose = { open = false })
}

/** The hub as its own dialog, so Compose stays preserved underneath.
 *  Can also open one live chat found by the search. */
@Composable
fun PrivateAiHubDialog(onClose: () -> Unit) {
    // Holds the peer of a chat picked from search; null means the hub list is shown. It is not
    // saveable, so a recreated hub reopens on the list.
    var openChat by remember { mutableStateOf<String?>(null) }
    var drafter by remember { mutableStateOf(false) }
    // Dismissal steps back one level. With a chat open, the first Back only clears openChat and
    // returns to the hub, and a second Back calls onClose to close the whole dialog.
    Dialog(
        onDismissRequest = { if (openChat != null) openChat = null else onClose() },
        properties = DialogProperties(
            securePolicy = appSecurePolicy(),
            usePlatformDefaultWidth = false,
        ),
    ) {
        ProtectDialogWindow()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Copied to a local val because a delegated var cannot be smart-cast to non-null
            // inside the if.
            val open = openChat
            if (open != null) {
                // Open the chosen chat; Back returns to the hub.
                SignalChatScreen(
                    peer = open,
                    onBack = { openChat = null },
                    modifier = Modifier.systemBarsPadding(),
                )
            } else {
                // Search is injected here as LiveChatSearch. Its onOpen sets openChat, which on
                // the next recomposition swaps this Surface's content to SignalChatScreen.
                PrivateAiHubContent(
                    cards = PrivateAiFeatures.cards(true),
                    onBack = onClose,
                    onTryDrafter = { drafter = true },
                    search = { LiveChatSearch(onOpen = { openChat = it }) },
                )
            }
        }
        // Composed after the Surface inside the same dialog, so it appears over the hub. The empty
        // draft and null lastIncoming mean no reply ideas are shown. The null onUse hides every
        // offer's Use button, and the null onOpenHub hides the about link.
        if (drafter) {
            PrivateDrafterDialog(
                draft = "",
                lastIncoming = null,
                onUse = null, // demo from the hub
                onOpenHub = null,
                onClose = { drafter = false },
            )
        }
    }
}

@Composable
private fun LiveChatSearch(onOpen: (String) -> Unit) {
    // collectAsState recomposes this search on every emission of SignalMessaging.state. Only a
    // Ready state unlocks the field; any other state shows the turn-on hint instead.
    val state by SignalMessaging.state.collectAsState()
    val ready = state as? SignalState.Ready
    // Because query is remembered only after this return, it is dropped whenever the state leaves
    // Ready. When Ready comes back, the field starts empty.
    if (ready == null) {
        Text(
            stringResource(R.string.compose_ai_turn_on_search),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    var query by remember { mutableStateOf("") }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it.take(100) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search your chats") },
        singleLine = true,
    )
    // The hint appears only when exactly one non-space character remains after trimming. For
    // example, " a " trims to "a" and shows it. SignalSearch still receives the untrimmed query.
    if (query.trim().length == 1) {
        Text(
            stringResource(R.string.compose_ai_two_letters),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Column(Modifier.padding(horizontal = 0.dp)) {
        // The current revision from the Ready state goes along with the query. onOpen is passed
        // through unchanged, so picking a result calls the hub's chat opener directly.
        SignalSearch(revision = ready.revision, query = query, onOpen = onOpen)
    }
}

/** Pure content, with the live search passed in. */
@Composable
fun PrivateAiHubContent(
    cards: List<PrivateAiFeatures.Card>,
    onBack: () -> Unit,
    onTryDrafter: () -> Unit,
    search: @Composable () -> Unit,
) {
    // The whole hub, cards included, scrolls as one column. imePadding lifts the bottom edge above
    // the keyboard while the search field is focused.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.cd_back),
                )
            }
            Text(
                stringResource(R.string.compose_ai_private),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "AI you can be honest with: private by default. Here's exactly what " +
                "exists today and where it runs.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        Spacer(Modifier.size(12.dp))
        // Cards render in list order. Each card's extra area is chosen by its id, and ids other
        // than DRAFTER, SEARCH and WALLET_EXPLAINER get no extra content.
        for (card in cards) {
            PrivateAiCard(card) {
                when (card.id) {
                    PrivateAiFeatures.Id.DRAFTER -> {
                        Text(
                            stringResource(R.string.compose_ai_drafter_where),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedButton(onClick = onTryDrafter) { Text("Try the Drafter") }
                        Text(
                            stringResource(R.string.pai_hub_line),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // This flag is remembered at this spot inside the Drafter card. The
                        // personal AI dialog stays open only while that card stays composed.
                        var personal by remember { mutableStateOf(false) }
                        OutlinedButton(onClick = { personal = true }) {
                            Text(stringResource(R.string.ai_personal_open))
                        }
                        if (personal) PersonalAiDialog(onClose = { personal = false })
                    }
                    // The injected slot renders inside the SEARCH card. In PrivateAiHubDialog that
                    // slot is LiveChatSearch.
                    PrivateAiFeatures.Id.SEARCH -> search()
                    PrivateAiFeatures.Id.WALLET_EXPLAINER ->
                        Text(
                            stringResource(R.string.compose_ai_wallet_where),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    else -> Unit
                }
            }
        }
        Text(
            stringResource(R.string.compose_ai_none_runs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun PrivateAiCard(card: PrivateAiFeatures.Card, extra: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // Puts an even 8dp gap between the title row, the body text and any extra content.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    card.title,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The title takes the weighted width, so a long title wraps instead of pushing the
                // chip off the card.
                StatusChip(card.status)
            }
            Text(card.body, style = MaterialTheme.typography.bodyMedium)
            extra()
        }
    }
}

@Composable
private fun StatusChip(status: PrivateAiFeatures.Status) {
    // Only COMING gets the muted surface colours; every other status uses the primary-container
    // pair.
    val coming = status == PrivateAiFeatures.Status.COMING
    // Attached as the Surface's content description, so screen readers hear the formatted status
    // string built from the chip text.
    val statusDesc = stringResource(R.string.compose_ai_status, status.chip)
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (coming) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer,
        modifier = Modifier.semantics { contentDescription = statusDesc },
    ) {
        Text(
            status.chip,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            fontSize = AppType.labelMedium,
            color = if (coming) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * The Drafter sheet. `onUse` hands the revised text to the caller; sending
 * stays the user's manual act. With lastIncoming, reply ideas are shown too.
 */
@Composable
fun PrivateDrafterDialog(
    draft: String,
    lastIncoming: String?,
    onUse: ((String) -> Unit)?,
    onOpenHub: (() -> Unit)?,
    onClose: () -> Unit,
) {
    // Seeded from draft only on first composition, capped at 4000 characters. Later changes to the
    // draft parameter are ignored while the sheet stays open.
    var text by remember { mutableStateOf(draft.take(4000)) }
    // Keyed on text, so the offers are recomputed on every edit and reused across other
    // recompositions.
    val offers = remember(text) { PrivateDrafter.offers(text) }
    // Keyed on lastIncoming. A null message gives null here, and the whole reply-ideas section is
    // skipped.
    val replies = remember(lastIncoming) { lastIncoming?.let { PrivateDrafter.replies(it) } }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text("Private Drafter") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Runs on your phone with simple rules — no AI model, " +
                        "nothing leaves your phone.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.compose_ai_android_setup),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    label = { Text("Your draft") },
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This when has no else branch. Blank text shows the type-something prompt, and
                // non-blank text with no offers shows the looks-good note. Otherwise nothing
                // appears here and the offers below speak for themselves.
                when {
                    text.isBlank() -> Text(
                        stringResource(R.string.compose_ai_type_something),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    offers.isEmpty() -> Text(
                        stringResource(R.string.compose_ai_looks_good),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                for (offer in offers) {
                    // When onUse is null, use stays null, so OfferRow hides its Use button.
                    // Otherwise the offer replaces the draft (replace = true) and the sheet closes.
                    val use = onUse?.let {
                        {
                            it(PrivateDrafter.place(text, offer.text, replace = true))
                            onClose()
                        }
                    }
                    OfferRow(offer, use)
                }
                if (replies != null) {
                    Text(
                        stringResource(R.string.compose_ai_reply_ideas),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Reply buttons appear only for ALLOW. Any other decision shows the
                    // explanation text in place of replies.
                    if (replies.decision == ReplySuggestionDecision.ALLOW) {
                        for (r in replies.replies) {
                            // Reply buttons stay visible but are disabled without onUse. When
                            // enabled, the reply is added to the draft (replace = false) and the sheet
                            // closes.
                            OutlinedButton(
                                onClick = {
                                    onUse?.let {
                                        it(PrivateDrafter.place(text, r, replace = false))
                                    }
                                    onClose()
                                },
                                enabled = onUse != null,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(r) }
                        }
                    } else {
                        Text(
                            replies.explanation,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Text(
                    "Nothing is sent: it goes into your message box so you can edit it " +
                        "and tap Send.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (onOpenHub != null) {
                    // The about link appears only when a caller supplies onOpenHub. The hub's own
                    // call passes null, so the link never shows there.
                    TextButton(onClick = onOpenHub, content = aiAboutText)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
    )
}

@Composable
private fun OfferRow(offer: DrafterOffer, onUse: (() -> Unit)?) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // The offer's style label sits above its text, so each variant names its style.
                Text(
                    offer.style.label,
                    fontSize = AppType.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(offer.text, style = MaterialTheme.typography.bodyMedium)
            }
            // Without onUse the Use button is left out entirely, and the row stays read-only.
            if (onUse != null) {
                Box {
                    TextButton(onClick = onUse) { Text("Use") }
                }
            }
        }
    }
}
