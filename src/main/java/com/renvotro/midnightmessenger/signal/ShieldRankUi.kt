/*
 * Builds the rank screens: the global leaderboard, a community's board toggle and board dialog,
 * the elite sticker section and the signup referral notice. Each board is loaded once with
 * SignalMessaging.directoryCall and kept as a nullable Result, where null means still loading.
 * That Result goes to one shared list, which shows a spinner, a friendly error from problem, or
 * the ranked rows. Other state comes from SignalMessaging flows and ShieldRankPrefs, so these
 * composables recompose when those values change. The referral notice also sets
 * SignupReferralVisibility.showing while its dialog is on screen.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.LeaderboardAvatars
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.Reputation
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightAvatarArt
import kotlinx.coroutines.launch

private val backIconLambda = @Composable {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.action_back)
                    )
}

private val communityBoardViewTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.prof_community_board_view))
}

private val closeActionTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.action_close))
}

private val communityBoardTextLambda = @Composable {
                Text(stringResource(R.string.prof_community_board))
}

private val okActionTextButtonLambda: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.action_ok))
}

/** Plain-text AI-host label. */
const val AI_HOST_TAG = "🤖 AI host"

/**
 * The AI-host tag under a community name, in the `tertiary` color. Tapping it
 * opens the AI-host explainer dialog.
 */
@Composable
fun AiHostTag(expanded: Boolean = false) {
    // Each tag instance keeps its own flag; a tap sets it and the explainer's onClose clears it,
    // so the dialog stays composed only between those two events.
    var showExplainer by remember { mutableStateOf(false) }
    Text(
        text = stringResource(R.string.prof_ai_host_tag),
        color = MaterialTheme.colorScheme.tertiary,
        fontSize = if (expanded) AppType.bodySmall else AppType.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(
            onClickLabel = stringResource(R.string.prof_ai_host_what),
            onClick = { showExplainer = true }
        )
    )
    if (showExplainer) {
        AiHostExplainerDialog(onClose = { showExplainer = false })
    }
}

// Friendly error text for a failed directory call.
internal fun problem(context: Context, error: Throwable?): String {
    // Only a RelayException's code picks a message. Any other throwable goes to
    // SignalMessaging.describe, and a null error falls through the elvis to the generic text.
    val e = error as? RelayException
    return when {
        // A network failure is first checked against Tor status. For example, code
        // "network_unavailable" while Tor is not connecting gives the Tor message rather than the
        // plain network one.
        e?.code == "network_unavailable" ->
            if (SignalMessaging.torNotConnecting()) {
                // Tor is not connecting, so say that instead of a generic network error.
                context.getString(R.string.notif_err_tor_not_connecting)
            } else {
                context.getString(R.string.prof_rank_err_network)
            }
        // A RelayException with any other code reaches the else branch and is described like any
        // other error.
        e?.code == "rate_limited" -> context.getString(R.string.prof_rank_err_rate_limited)
        else -> error?.let { SignalMessaging.describe(it) } ?: context.getString(R.string.prof_rank_err_generic)
    }
}

/** The global leaderboard screen. */
@Composable
fun ShieldLeaderboardScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // System back and the toolbar arrow both call onBack, so the screen leaves the same way either
    // way.
    BackHandler(onBack = onBack)
    // Null means the request is still in flight; BoardList shows a spinner until this is set.
    var board by remember { mutableStateOf<Result<Reputation.Board>?>(null) }
    // Keyed on Unit, the fetch runs once each time the screen enters composition, with no retry.
    // checkNotNull turns a null leaderboard into an exception inside the call rather than passing
    // a null Board on.
    LaunchedEffect(Unit) {
        board = SignalMessaging.directoryCall { checkNotNull(it.leaderboard()) }
    }
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text(
                stringResource(R.string.prof_leaderboard),
                style = MaterialTheme.typography.titleLarge
            )
        }
        BoardList(board, stringResource(R.string.prof_leaderboard_explain))
    }
}

/**
 * A leaderboard list in the server's order. Shared by the global board
 * ([ShieldLeaderboardScreen]) and a community's own board
 * ([CommunityBoardSection]'s dialog).
 */
@Composable
private fun BoardList(board: Result<Reputation.Board>?, explanation: String) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            explanation,
            fontSize = AppType.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Three states in order: not loaded, failed, loaded. The failure branch must come before
        // the else so getOrNull is only read on success.
        when {
            board == null -> CircularProgressIndicator(Modifier.size(24.dp))
            board.isFailure -> Text(
                problem(context, board.exceptionOrNull()),
                color = MaterialTheme.colorScheme.error
            )
            else -> {
                // If the success value is null, the elvis return ends the column right here, after
                // only the explanation text.
                val data = board.getOrNull() ?: return@Column
                data.day?.let { day ->
                    Text(
                        stringResource(R.string.prof_board_updated, day),
                        fontSize = AppType.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The empty notice shows alongside the update day; the loop below then draws no
                // rows.
                if (data.entries.isEmpty()) {
                    Text(
                        stringResource(R.string.prof_board_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Contacts without a username are dropped, and the rest are keyed by lowercase
                // username so lookups ignore case. If two contacts share a username, associateBy
                // keeps the later one. The map is rebuilt only when a new board arrives.
                val contacts = remember(data) {
                    SignalMessaging.contactList()
                        .filter { it.username != null }
                        .associateBy { it.username!!.lowercase() }
                }
                // Lowercased like who, so "@Ann" on the board matches your own "ann".
                val me = SignalMessaging.myUsername()?.lowercase()
                // The rank is the row's position in the server's list, so the third entry shows 3
                // whatever its level. Equal levels still get different numbers.
                data.entries.forEachIndexed { i, entry ->
                    val who = entry.username.lowercase()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${i + 1}",
                            Modifier.width(36.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Your own row shows your avatar and a contact shows
                        // theirs; anyone else gets a generated avatar keyed by
                        // their @username.
                        val contact = contacts[who]
                        // Your own row is checked first, so it shows your avatar even when you are
                        // also in your contact list.
                        if (who == me) {
                            SelfAvatar(32)
                        } else if (contact != null) {
                            ContactAvatar(contact, 32)
                        } else {
                            MidnightAvatarArt(
                                LeaderboardAvatars.key(entry.username),
                                entry.username,
                                32.dp
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Text("@${entry.username}", Modifier.weight(1f))
                        // Only levels 1 to 10 get a tier badge.
                        if (entry.level in 1..10) {
                            TierBadge(entry.level, 20.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        // The level number always shows; level 12, for example, gets the number
                        // but no badge.
                        Text(
                            "${entry.level}",
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Per-community leaderboard toggle and a dialog with that community's board.
 * Renders nothing unless the community is an official directory community.
 */
@Composable
fun CommunityBoardSection(groupId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // False until the directory check ends, so the section stays hidden while loading. It also
    // stays hidden if the call fails, since getOrNull().orEmpty() gives an empty list and any is
    // false.
    var official by remember(groupId) { mutableStateOf(false) }
    // The switch starts from the stored preference for this group and is rebuilt when groupId
    // changes.
    val enabled = remember(groupId) {
        mutableStateOf(ShieldRankPrefs.communityBoard(context, groupId))
    }
    // busy disables the switch while a save is running, so a second toggle cannot start before the
    // first one finishes.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    LaunchedEffect(groupId) {
        official = CommunityDirectoryApi.defaults()
            .getOrNull().orEmpty()
            .any { it.official && it.id.equals(groupId, ignoreCase = true) }
    }
    // Everything below, the switch and the board button included, composes only for an official
    // community.
    if (!official) return

    HorizontalDivider(Modifier.padding(vertical = 4.dp))
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.prof_community_board_show),
                fontSize = AppType.bodyMedium
            )
            Text(
                stringResource(R.string.prof_community_board_show_note),
                fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Switch(
            checked = enabled.value,
            enabled = !busy.value,
            onCheckedChange = { want ->
                busy.value = true
                err.value = null
                // The switch only moves after the directory takes the change; otherwise it keeps
                // its old position and shows why. Either way the switch re-enables.
                scope.launch { saveCommunityBoard(groupId, want, context, enabled, err, busy) }
            }
        )
    }
    // The error stays visible until the next toggle clears it to null.
    err.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.labelMedium)
    }
    TextButton(onClick = { showDialog = true }) { Text(stringResource(R.string.prof_community_board_view)) }

    if (showDialog) {
        // This state is remembered inside the showDialog branch. Closing the dialog drops it, so
        // reopening shows the spinner and fetches the board again.
        var board by remember { mutableStateOf<Result<Reputation.Board>?>(null) }
        LaunchedEffect(groupId) {
            board = SignalMessaging.directoryCall { checkNotNull(it.communityLeaderboard(groupId)) }
        }
        // The app's protected dialog window.
        AppAlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text(stringResource(R.string.dlg_close)) } },
            title = { Text(stringResource(R.string.prof_leaderboard)) },
            text = {
                Box(Modifier.heightIn(max = 420.dp)) {
                    // The 420dp cap bounds the dialog text; BoardList scrolls by itself inside it.
                    BoardList(board, stringResource(R.string.prof_community_board_explain))
                }
            }
        )
    }
}

// Id of the rank-gated elite sticker pack.
private const val ELITE_PACK_ID = "shield-elite"

/** Unlocked: one line. Locked: shield silhouettes instead of sticker previews. */
@Composable
fun EliteStickerSection() {
    // Collected as state, so the section switches from locked to unlocked as soon as the pack id
    // appears in the flow.
    val unlocked = SignalMessaging.unlockedRankPacks.collectAsState().value
        .contains(ELITE_PACK_ID)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.prof_elite_title), fontSize = AppType.bodyMedium, fontWeight = FontWeight.SemiBold)
        if (unlocked) {
            Text(
                stringResource(R.string.prof_elite_unlocked, 10),
                fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        } else {
            val lockedDescription = stringResource(R.string.prof_elite_locked_cd)
            // One description on the row covers all four silhouettes, which draw on a canvas and
            // have no text of their own.
            Row(
                Modifier.semantics { contentDescription = lockedDescription },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) { repeat(4) { ShieldSilhouette(48.dp) } }
            Text(
                stringResource(R.string.prof_elite_locked_note, 10),
                fontSize = AppType.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** Faceless shield silhouette. */
@Composable
private fun ShieldSilhouette(size: Dp) {
    // The silhouettes use onSurfaceVariant at 35% opacity, so they read as faint placeholders.
    val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // The outline is built from fractions of the canvas, so it scales with size. On a 100×100
        // px canvas it starts at the top point (50, 4), runs to the right shoulder (92, 20),
        // curves down to the bottom tip (50, 97), mirrors up to (8, 20) and closes.
        val s = Path().apply {
            moveTo(w * 0.5f, h * 0.04f)
            lineTo(w * 0.92f, h * 0.2f)
            cubicTo(w * 0.92f, h * 0.62f, w * 0.72f, h * 0.84f, w * 0.5f, h * 0.97f)
            cubicTo(w * 0.28f, h * 0.84f, w * 0.08f, h * 0.62f, w * 0.08f, h * 0.2f)
            close()
        }
        drawPath(s, color)
    }
}

/**
 * Notice about a signup referral. A new referral is stored as
 * "@name\nnotice" until acknowledged; nothing shows while a fresh recovery
 * code is on screen.
 */
@Composable
fun SignupReferralDialog() {
    val context = LocalContext.current
    // A referral that has just arrived; null once it has been moved into preferences.
    val pending = SignalMessaging.signupReferral.collectAsState().value
    val signupCard = SignalMessaging.freshRecoveryCode.collectAsState().value
    // The referral is written to preferences as "@name\nnotice" and the flow is then cleared, so
    // each referral is stored once and the notice outlives the flow.
    LaunchedEffect(pending) {
        pending?.let { r ->
            ShieldRankPrefs.setReferralNotice(
                context,
                "@${r.invitedBy}\n${r.notice}"
            )
            SignalMessaging.signupReferral.value = null
        }
    }
    // Starts from preferences, so a notice stored earlier and not yet acknowledged shows again in
    // a later session.
    var saved by remember { mutableStateOf(ShieldRankPrefs.referralNotice(context)) }
    // Reload the stored notice whenever a new referral arrives.
    LaunchedEffect(pending) {
        saved = ShieldRankPrefs.referralNotice(context)
    }
    val notice = saved ?: return
    // While a recovery code is on screen, nothing shows. The notice stays stored and appears once
    // freshRecoveryCode becomes null.
    if (signupCard != null) return

    // The visibility flag is true only while the dialog is composed. Acknowledging, or either
    // early return on a later pass, disposes the effect and resets the flag.
    DisposableEffect(Unit) {
        SignupReferralVisibility.showing.value = true
        onDispose { SignupReferralVisibility.showing.value = false }
    }
    // The stored text is split at its first newline. For example, "@ann\nWelcome" gives name
    // "@ann" and host "Welcome". With no newline, name is the whole string and host is empty.
    val name = notice.substringBefore('\n')
    val host = notice.substringAfter('\n', "")
    // The dismiss handler does nothing, so the dialog stays until OK clears both the stored notice
    // and saved.
    AppAlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = {
                ShieldRankPrefs.setReferralNotice(context, null)
                saved = null
            }) { Text(stringResource(R.string.dlg_ok)) }
        },
        title = {
            Text(stringResource(R.string.prof_referral_title, name))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.prof_referral_body, name),
                    fontSize = AppType.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // The second line only shows when the stored notice carried non-blank text after
                // the newline.
                if (host.isNotBlank()) {
                    Text(
                        host,
                        fontSize = AppType.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    )
}
