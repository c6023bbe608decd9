/*
 * Builds the chat composer's attach button and the sheet of attachment tiles it opens. The sheet
 * is also shown as a plain dialog under reduced motion, and it renders a payment-request bubble's
 * actions. Tapping the paperclip toggles the sheet. Each tile first calls the close handler, then
 * either runs a caller callback or stores a key in pendingSheet, which AttachButton turns into a
 * follow-up sticker, poll, coin or snap picker. PaymentAskActions reads SignalMessaging.state so
 * its answered check reruns when that flow emits. BrassCoin and PaperclipIcon are drawing helpers
 * that the tiles and button reuse.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.ProtectDialogWindow
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import com.renvotro.midnightmessenger.wallet.ChatMoney

// The attach button: opens a sheet of attachment tiles. Each tile fires its
// callback, or opens its own picker once the sheet has closed.
@Composable
fun AttachButton(
    enabled: Boolean,
    peerAccountId: String? = null,
    onPhoto: () -> Unit,
    onSticker: (String) -> Unit,
    onPoll: (suspend (String, List<String>, Boolean, Long?) -> String?)? = null,
    onLetter: (() -> Unit)? = null,
    onReadOnce: (() -> Unit)? = null,
    // A tile appears only when its callback is provided; null = no tile.
    onCamera: (() -> Unit)? = null,
    onLocation: (() -> Unit)? = null,
    onVoice: (() -> Unit)? = null,
    onFile: (() -> Unit)? = null,
    onSnap: (suspend (com.renvotro.midnightmessenger.signal.PreparedMedia) -> String)? = null,
    snapInGroup: Boolean = false,
) {
    // True while the tile sheet is composed. The button toggles it, and tiles or a dismiss gesture
    // set it back to false through the close handler.
    var showSheet by remember { mutableStateOf(false) }
    // A tile that opens its own picker dialog after the sheet closes.
    var pendingSheet by remember { mutableStateOf<String?>(null) }
    // Toggling rather than only opening means a second tap on the clip closes an open sheet. When
    // enabled is false, no tap changes the state.
    IconButton(onClick = { showSheet = !showSheet }, enabled = enabled) {
        // The literal is passed straight through as the icon's contentDescription.
        PaperclipIcon("Attach")
    }
    if (showSheet) {
        // The close lambda handed to the tiles is this onClose. Each tile calls it first, so the
        // sheet leaves composition before the callback runs or the follow-up picker is composed.
        AttachSheet(onClose = { showSheet = false }) { close ->
            AttachTile("🖼", stringResource(R.string.compose_sheet_photos)) { close(); onPhoto() }
            // Each capability tile appears only when its callback is provided.
            if (onCamera != null) AttachTile("📸", stringResource(R.string.compose_sheet_camera)) { close(); onCamera() }
            // Send/Request coins: only for a contact who accepted the chat and can be paid.
            if (peerAccountId != null && SignalMessaging.isAccepted(peerAccountId) && SignalMessaging.canPay(peerAccountId)) {
                // These only record a key. The when block below composes ChatMoneySheet in SEND or
                // REQUEST mode on the next recomposition, and it re-checks only that peerAccountId
                // is non-null.
                CoinOption(stringResource(R.string.chat_money_send)) { close(); pendingSheet = "send" }
                CoinOption(stringResource(R.string.chat_money_request)) { close(); pendingSheet = "request" }
            }
            // Quick snap opens its own dialog.
            if (onSnap != null) AttachTile("⏱️", stringResource(R.string.snap_tile)) { close(); pendingSheet = "snap" }
            // Tiles appear in the FlowRow in call order, so moving a line here moves its tile on
            // screen.
            if (onFile != null) AttachTile("📄", stringResource(R.string.file_generic)) { close(); onFile() }
            if (onLocation != null) AttachTile("📍", stringResource(R.string.compose_sheet_location)) { close(); onLocation() }
            if (onVoice != null) AttachTile("🎤", stringResource(R.string.compose_sheet_voice)) { close(); onVoice() }
            // This is the only tile with no null check, because onSticker is a required parameter.
            AttachTile("🛡", stringResource(R.string.compose_attach_sticker)) { close(); pendingSheet = "sticker" }
            if (onPoll != null) AttachTile("📊", stringResource(R.string.compose_attach_poll)) { close(); pendingSheet = "poll" }
            if (onLetter != null) AttachTile("✉️", stringResource(R.string.compose_sheet_letter)) { close(); onLetter() }
            // View-once photo.
            if (onReadOnce != null) AttachTile("🔏", stringResource(R.string.chat_once_tile)) { close(); onReadOnce() }
        }
    }
    // Sticker, poll, coin and snap tiles each open their own picker.
    when (pendingSheet) {
        "sticker" -> StickerSheet({ s -> pendingSheet = null; onSticker(s) }, { pendingSheet = null })
        "poll" -> if (onPoll != null) PollComposerDialog(onPoll) { pendingSheet = null }
        "send" -> if (peerAccountId != null) ChatMoneySheet(peerAccountId, ChatMoney.Mode.SEND) { pendingSheet = null }
        "snap" -> if (onSnap != null) QuickSnapDialog(snapInGroup, onSnap) { pendingSheet = null }
        "request" -> if (peerAccountId != null) ChatMoneySheet(peerAccountId, ChatMoney.Mode.REQUEST) { pendingSheet = null }
    }
}

// The attach sheet: a modal bottom sheet holding a FlowRow of tiles, or a plain
// bottom-aligned dialog when reduced motion is on.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AttachSheet(onClose: () -> Unit, tiles: @Composable (close: () -> Unit) -> Unit) {
    // Read once here and shared by both presentations below.
    val colors = CherAmi.colors
    val reducedMotion = rememberReducedMotion()
    // The column is built once as a lambda, so the dialog and the bottom sheet show the same title
    // and tiles. Vertical scrolling keeps every tile reachable when many rows wrap on a short
    // screen.
    val content: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 16.dp)
                .navigationBarsPadding(),
        ) {
            // Marked as a heading so screen readers can jump to the sheet's title.
            Text(
                stringResource(R.string.action_send), color = colors.text,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 12.dp).semantics { heading() },
            )
            // SpaceEvenly spreads each row's 96 dp tiles across the width, and rows wrap with 12
            // dp between them.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { tiles(onClose) }
        }
    }
    // Under reduced motion, a plain Dialog replaces ModalBottomSheet and its slide animation.
    if (reducedMotion) {
        // usePlatformDefaultWidth = false lets the inner Box fill the whole window width instead
        // of the platform's default dialog width. The secure policy matches the one the bottom
        // sheet uses.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(securePolicy = appSecurePolicy(), usePlatformDefaultWidth = false),
        ) {
            // Full-window scrim. A tap anywhere outside the panel calls onClose, and null
            // indication suppresses the ripple over the whole screen.
            Box(
                modifier = Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The panel has its own no-op clickable, so taps on its empty space are consumed
                // here and do not reach the scrim's onClose.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                        .background(colors.surface)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        )
                        .padding(top = 16.dp),
                ) { content() }
            }
        }
    } else {
        // skipPartiallyExpanded = true opens the sheet straight to full height, so every tile row
        // is visible without dragging.
        ModalBottomSheet(
            onDismissRequest = onClose,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface,
            properties = ModalBottomSheetProperties(securePolicy = appSecurePolicy()),
        ) {
            ProtectDialogWindow()
            content()
        }
    }
}

// One attach option: an emoji (or the brass coin) in a round badge above a label.
@Composable
private fun AttachTile(icon: String, label: String, coin: Boolean = false, onClick: () -> Unit) {
    // Colours come from the app theme object rather than MaterialTheme, as in AttachSheet.
    val colors = CherAmi.colors
    // A width of 96 dp plus a minimum height of 96 dp means a two-line label can only make the
    // tile taller, never narrower.
    Column(
        // 96 dp hit target; the 64 dp badge is the visual. The label names the
        // click and is the tile's single merged content description.
        modifier = Modifier.width(96.dp).heightIn(min = 96.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = label, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = label }
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 64 dp circle is the visual badge inside the larger hit target.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(colors.raised),
            contentAlignment = Alignment.Center,
        ) {
            // Coin tiles show the brass coin instead of an emoji.
            if (coin) BrassCoin(28.dp) else Text(icon, fontSize = AppType.headlineSmall)
        }
        // Long labels wrap to at most two lines and then end in an ellipsis, which keeps rows of
        // tiles roughly even in height.
        Text(
            label, color = colors.text,
            style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

// A Send/Request coin option in the picker — same tile, brass coin icon.
@Composable
private fun CoinOption(label: String, onClick: () -> Unit) = AttachTile("", label, coin = true, onClick = onClick)

/**
 * Shows the state of a payment request in a message. The sender sees a waiting note, a request
 * already answered shows a shared note, and otherwise the recipient gets a Share button that
 * launches sendPaymentAsk. Any error text appears underneath.
 */
@Composable
fun PaymentAskActions(
    peerAccountId: String,
    askAt: Long,
    amount: String?,
    outgoing: Boolean,
    asset: ChatPayload.PayAsset? = null,
) {
    // Held here because sendPaymentAsk runs later, inside a coroutine, outside composition.
    val sc = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recompute "answered" whenever the chat state changes (e.g. we just paid).
    val version by SignalMessaging.state.collectAsStateCompat()
    // The keys are askAt and the collected state value. Any emission that changes that value
    // reruns answeredAsk, and a change of peerAccountId alone does not.
    val answered = remember(askAt, version) { SignalMessaging.answeredAsk(peerAccountId, askAt) }
    // These are kept as MutableState objects, not just delegated vars, so the suspend call
    // receives the state holders themselves rather than a snapshot of their values.
    val sharingState = remember { mutableStateOf(false) }
    var sharing by sharingState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState

    // The checks run in order: a request we sent always shows the waiting text, even if
    // answeredAsk would report it answered.
    if (outgoing) {
        Text(
            stringResource(R.string.compose_ask_waiting),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
    } else if (answered) {
        Text(stringResource(R.string.compose_ask_shared), color = MaterialTheme.colorScheme.primary,
            fontSize = AppType.bodySmall, fontWeight = FontWeight.SemiBold)
    } else {
        // sharing is set to true before the coroutine starts, so the button disables and its label
        // switches on the same frame, and a second tap cannot launch a second send. The scope
        // belongs to this composition.
        Button(
            onClick = { sharing = true; scope.launch { sendPaymentAsk(sc, peerAccountId, amount, asset, errState, sharingState) } },
            enabled = !sharing, modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(if (sharing) R.string.compose_ask_sharing else R.string.compose_ask_share)) }
    }
    // Rendered outside the three branches, so an error stays visible even after the bubble
    // switches to the shared or waiting text.
    err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.labelMedium) }
}

// collectAsState helper that works on our StateFlow (SignalMessaging.state is a StateFlow).
@Composable
private fun <T> StateFlow<T>.collectAsStateCompat(): State<T> = this.collectAsState()

/** The attach button's paper clip; [desc] is what screen readers say. */
@Composable
internal fun PaperclipIcon(desc: String) {
    // This is the Material AttachFile glyph, tinted by the surrounding content colour.
    Icon(Icons.Default.AttachFile, contentDescription = desc)
}

/** A small brass coin: a filled disc with a struck rim and a raised centre, for the payment tiles. */
@Composable
internal fun BrassCoin(size: Dp) {
    // Taken from the app palette at composition, because the Canvas draw lambda cannot read
    // composition locals.
    val brass = CherAmi.colors.brass
    Canvas(Modifier.size(size)) {
        // Half the smaller side keeps the coin round in a non-square box. At the 28 dp used by the
        // tiles, r is 14 dp.
        val r = this.size.minDimension / 2f
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        drawCircle(brass, r, c)
        // The rim ring sits at 0.82 r with a stroke of 0.08 r. At 28 dp this gives about an 11.5
        // dp radius and a 1.1 dp line, drawn in 25% black over the disc.
        drawCircle(Color.Black.copy(alpha = 0.25f), r * 0.82f, c, style = Stroke(r * 0.08f))
        // The raised centre is a 0.38 r disc, about 5.3 dp at 28 dp, in 35% white, which lightens
        // the brass beneath it.
        drawCircle(Color.White.copy(alpha = 0.35f), r * 0.38f, c)
    }
}
